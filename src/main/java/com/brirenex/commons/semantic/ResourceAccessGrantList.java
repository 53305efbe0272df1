package com.brirenex.commons.semantic;

import java.util.List;

/**
 * A grant list scoped to one resource, given by its id.
 */
public interface ResourceAccessGrantList extends AccessGrantList
{
	public String getResourceId();

	/**
	 * The grants of this list, each one a ResourceAccessGrant.
	 */
	public List<ResourceAccessGrant> getAccessGrants();
}
