package com.brirenex.commons.semantic;

/**
 * A grant list scoped to one resource, given by its id.
 */
public interface ResourceAccessGrantList extends AccessGrantList
{
	public String getResourceId();
}
