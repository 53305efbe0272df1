/*
 * A presentation-object grant list with a settable default access string.
 */
package com.brirenex.commons.semantic;

public interface PresentationObjectAccessGrantList extends AccessGrantList
{
	public String getDefaultAccess();

	public void setDefaultAccess(String defaultAccess);
}
