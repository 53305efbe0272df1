/*
 * An identified object placed in the presentation tree, with a parent item group, a resource id
 * and a full id.
 */
package com.brirenex.commons.semantic;

public interface PresentationObject extends IdentifiedObject
{
	public String getFullId();

	public String getResourceId();

	public void setResourceId(String resourceId);

	public ItemGroup getParentGroup();

	public void setParentGroup(ItemGroup parent);
}
