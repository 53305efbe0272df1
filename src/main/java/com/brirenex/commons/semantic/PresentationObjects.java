/*
 * Holds a schema's item and item group lists and a map of presentation objects, with by-id lookups
 * of an object, its type and its Java type.
 */
package com.brirenex.commons.semantic;

import java.util.List;
import java.util.Map;

public interface PresentationObjects
{

	public List getItems();

	public void setItems(List items);

	public List getItemGroups();

	public void setItemGroups(List itemGroups);

	public Map getPresentationObjects();

	public PresentationObject getPresentationObjectById(String id);

	public String getPresentationObjectTypeById(String id);

	public String getPresentationObjectJavaTypeById(String id);

}
