/*
 * Supplies the default item-group access and the item-group and resource grant lists.
 */
package com.brirenex.commons.semantic;

import java.util.List;

public interface SecurityDefinition
{
	public String getItemGroupDefaultAccess();

	public List getItemGroupAccessGrants();

	public List getResourceAccessGrants();
}
