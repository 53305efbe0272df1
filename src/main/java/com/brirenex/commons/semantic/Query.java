/*
 * Describes a semantic query: the items it selects, the resources they draw on, its query fields,
 * its filter string, and its grouping and sort lists.
 */
package com.brirenex.commons.semantic;

import com.brirenex.commons.dataset.GroupDefinition;
import com.brirenex.commons.dataset.SortColumn;

import java.util.List;

public interface Query
{
	public List<Item> getPresentationObjects() throws Exception;

	public List<ResourceObject> getResources();


	public void setFromPresentationObjects(List presentationObjects);

	public List<QueryField> getQueryFields();

	public String getQueryFilterString();

	public List<GroupDefinition> getGroupList();

	public List<SortColumn> getSortList();
}
