/*
 * A resource that links two sides, each giving a referenced id and whether that side is nullable.
 */
package com.brirenex.commons.semantic;

public interface ResourceRelation extends ResourceObject
{
	public Side getLeftSide();

	public Side getRightSide();

	public interface Side
	{
		public String getRefId();

		public boolean isNullable();
	}
}
