package com.brirenex.commons.semantic;

import java.util.List;

/**
 * Items and subgroups come as typed lists; children are an untyped list of presentation objects.
 */
public interface ItemGroup extends PresentationObject
{
	public List<Item> getItems();

	public List<ItemGroup> getItemGroups();

	public List getChildren();

	public void setChildren(List children);

	public void setItems(List items);
}
