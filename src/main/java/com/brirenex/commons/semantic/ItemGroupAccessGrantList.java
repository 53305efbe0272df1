/*
 * A presentation-object grant list that also reports the id of its item group.
 */
package com.brirenex.commons.semantic;

public interface ItemGroupAccessGrantList extends PresentationObjectAccessGrantList
{
	public String getItemGroupId();
}
