/*
 * A query field that points back to its item and its resource by id.
 */
package com.brirenex.commons.semantic;

public interface QueryField extends IdentifiedObject
{
	public String getItemId();

	public String getResourceId();
}
