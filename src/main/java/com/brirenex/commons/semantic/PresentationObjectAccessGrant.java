/*
 * An access grant on a presentation object that reports its access as a string.
 */
package com.brirenex.commons.semantic;

public interface PresentationObjectAccessGrant extends AccessGrant
{
	public String getAccess();
}
