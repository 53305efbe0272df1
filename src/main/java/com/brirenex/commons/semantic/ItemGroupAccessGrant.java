/*
 * A presentation-object grant that also holds a nested list of item grants.
 */
package com.brirenex.commons.semantic;

public interface ItemGroupAccessGrant extends PresentationObjectAccessGrant
{
	public ItemAccessGrantList getItemAccessGrantList();
}
