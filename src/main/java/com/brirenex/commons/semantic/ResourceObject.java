/*
 * A node in a schema's resource tree, with a parent, child resources, lookup by id, a path and a
 * validate call returning strings.
 */
package com.brirenex.commons.semantic;

import java.util.List;

public interface ResourceObject extends SemanticObject
{
	public void setResources(List<ResourceObject> resources);

	public ResourceObject getParent();

	public List<ResourceObject> getResources();

	public ResourceObject getResourceObjectById(String id);

	public String getPath();

	public List<String> validate();

}
