/*
 * Base contract for semantic objects: a settable id and copying from another object.
 */
package com.brirenex.commons.semantic;

public interface SemanticObject
{
	public String getId();

	public void setId(String id);

	public void copyFrom(SemanticObject base);
}
