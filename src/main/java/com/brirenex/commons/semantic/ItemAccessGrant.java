/*
 * An access grant on a presentation object that identifies its item by id.
 */
package com.brirenex.commons.semantic;

public interface ItemAccessGrant extends PresentationObjectAccessGrant
{
	public String getItemId();
}
