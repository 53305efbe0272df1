package com.brirenex.commons.semantic;

import java.util.List;

/**
 * Children, items and subgroups are untyped lists of presentation objects.
 */
public interface ItemGroup extends PresentationObject
{
	public List getItems();

	public List getItemGroups();

	public List getChildren();

	public void setChildren(List children);

	public void setItems(List items);
}
