/*
 * Static helpers that build, convert and check trees of presentation items and item groups, moving
 * them between JasperReports fields, adhoc fields, JSON models and the schema. Groups are rebuilt
 * from slash-separated tree uris by createGroup, which shares one map with its callers and fills
 * in group labels from the "adhoc.tree.labels" JSON that getGroupsLabels produces. Saved trees are
 * checked against the current schema by id and ancestor chain, and rebuilt from the schema's
 * objects. String helpers at the end build dotted ids, replace characters that may not appear in
 * ids and parameter names, and double or undouble single quotes.
 */
package com.brirenex.ji.semantic.service;

import com.brirenex.commons.adhoc.AdhocField;
import com.brirenex.commons.adhoc.AdhocMetadata;
import com.brirenex.commons.dataset.expr.Expression;
import com.brirenex.commons.dataset.expr.ObjectTypeMapper;
import com.brirenex.commons.dataset.expr.Operator;
import com.brirenex.commons.dataset.expr.SubstitutionVariable;
import com.brirenex.commons.semantic.Item;
import com.brirenex.commons.semantic.ItemGroup;
import com.brirenex.commons.semantic.PresentationObject;
import com.brirenex.commons.semantic.ResourceObject;
import com.brirenex.commons.semantic.Schema;
import com.brirenex.commons.semantic.SchemaLabelResolver;
import com.brirenex.commons.semantic.dsimpl.SemanticLayerField;
import com.brirenex.commons.semantic.dsimpl.memory.NullDataSet;
import com.brirenex.commons.semantic.impl.AbstractPresentationObject;
import com.brirenex.commons.semantic.impl.ItemGroupImpl;
import com.brirenex.commons.semantic.impl.ItemImpl;
import com.brirenex.commons.semantic.impl.SchemaImpl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.sf.jasperreports.engine.JRField;
import net.sf.jasperreports.engine.JRPropertiesMap;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SemanticDataService {
	
	/**
	 * A label of the form "$R{key}" refers to a resource key. Readers strip the preamble and the
	 * last character, so "$R{city.label}" gives the labelId "city.label".
	 */
	public static final String REPORT_RESOURCE_KEY_PREAMBLE = "$R{";
	
	public static final String REPORT_RESOURCE_KEY_POSTAMBLE = "}";

	/**
	 * Rebuilds a nested tree from flat items that know only their parent groups. Items without a
	 * parent are returned as roots first, followed by the top-level groups in HashMap order.
	 */
	public static List<PresentationObject> restorePresentationTreeStructure(List<Item> items) {
		List<PresentationObject> pos = new ArrayList<PresentationObject>();
		HashMap<String, ItemGroup> groupsMap = new HashMap<String, ItemGroup>();
		for (Item i : items) {
			// First pass: register each item's whole ancestor chain by group id, so every group
			// that is needed exists once in groupsMap.
			if (i.getParentGroup() != null) findGroups(i.getParentGroup(), groupsMap);
			else pos.add(i);
		}
		// Second pass: attach each item to the group object registered under its parent's id. This
		// may be a different object with the same id than the item's own parent reference.
		for (Item i : items) {
			ItemGroup parent = i.getParentGroup();
			if (parent == null) continue;
			// A parent id is always present here, because the first pass registered every parent.
			for (String groupId : groupsMap.keySet()) {				
				if (parent.getId().equals(groupId)) {
					((ItemGroupImpl)groupsMap.get(groupId)).addItem(i);
					break;
				}
			}
		}
		// Third pass: only groups with no parent become roots; deeper groups hang under them
		// through the child groups merged by findGroups.
		for (ItemGroup group : groupsMap.values()) {
			if (group.getParentGroup() == null) pos.add(group);
		}
		return pos;
	}

	/**
	 * Registers a group and then each of its ancestors, keyed by id. The first object seen for an
	 * id is kept. A later object with the same id only contributes child groups whose ids it does
	 * not yet hold, so repeated calls for sibling items merge their branches.
	 */
	private static void findGroups(ItemGroup group,	Map<String, ItemGroup> groups) {
		String id = group.getId();
		if (groups.containsKey(id)) {
			List<ItemGroup> subGroups = group.getItemGroups();			
			// Child groups are compared by id alone; a null child list on the kept group means
			// every incoming child is added.
			if (subGroups != null) for (ItemGroup g1 : subGroups) {
				if (groups.get(id).getItemGroups() != null) {
					boolean found = false;
					for (ItemGroup g : groups.get(id).getItemGroups()) {
						if (g1.getId().equals(g.getId())) {
							found = true;
							break;
						}
					}
					if (!found) ((ItemGroupImpl)groups.get(id)).addItemGroup(g1);
				} else ((ItemGroupImpl)groups.get(id)).addItemGroup(g1);
			}
		} else groups.put(id, group);		
		// Recursion continues upward even when the id was already known, so merging also happens
		// higher in the chain.
		if (group.getParentGroup() != null) findGroups(group.getParentGroup(), groups);		
	}

	/**
	 * Builds items from report fields that carry "semantic.tree.uri"; fields without it are
	 * skipped. With getFlat each item is a root keyed by its uri. Otherwise items with a deeper
	 * uri go into groups made from the uri prefix, and only roots are returned.
	 */
	public static List<PresentationObject> getItemListFromFields(JRField[] fields, boolean getFlat, Schema schema) throws Exception {
		List<PresentationObject> list = new ArrayList<PresentationObject>();
		// Insertion-ordered, holding items keyed by full uri and groups keyed by their last uri
		// segment (via createGroup), so the returned roots follow field order.
		Map posMap = new LinkedHashMap();
		Map groupsPropsMap = new HashMap();
		ObjectTypeMapper typeMapper = ((SchemaImpl) schema).getObjectTypeMapper();
		boolean labelsFound = false;
		for (int i = 0; i < fields.length; i++) {
			JRField field = fields[i];
			JRPropertiesMap props = field.getPropertiesMap();
			String uri = props.getProperty("semantic.tree.uri");
			if (uri == null) continue;
			String id;
			// The item id is the text after the last dot of the field name, so "orders.city" gives
			// "city".
			if (field.getName().indexOf('.') != -1) id = field.getName().substring(field.getName().lastIndexOf('.') + 1);
			else id = field.getName();
			ItemImpl item = new ItemImpl();
			item.setId(id);			
			String adhocDispaly = props.getProperty("adhoc.display");			
			// "$R{city.label}" gives the labelId "city.label"; any other text becomes the plain
			// label.
			if (adhocDispaly.startsWith(REPORT_RESOURCE_KEY_PREAMBLE)) item.setLabelId(adhocDispaly.substring(REPORT_RESOURCE_KEY_PREAMBLE.length(), adhocDispaly.length() - 1));
			else item.setLabel(adhocDispaly);
			if (props.containsProperty("semantic.item.desc")) item.setDescription(props.getProperty("semantic.item.desc"));
			if (props.containsProperty("semantic.item.desc.id")) item.setDescriptionId(props.getProperty("semantic.item.desc.id"));
			item.setResourceId(props.getProperty("resourceId"));
			item.setDimensionOrMeasure(props.getProperty("dimensionOrMeasure"));
			item.setDefaultMask(props.getProperty("defaultMask"));
			item.setDefaultAgg(props.getProperty("defaultAgg"));
			// The item type is derived from the field's Java value class through the schema's
			// mapper.
			item.setObjectType(typeMapper.getObjectType(field.getValueClassName()).toString());
			// Only the first field carrying "adhoc.tree.labels" is parsed, and later copies are
			// ignored. Each entry is keyed by its group uri. label, labelId and resourceId are
			// required by getString; the other three keys are optional.
			if (!labelsFound && props.getProperty("adhoc.tree.labels") != null) {
				JSONArray array = new JSONArray(props.getProperty("adhoc.tree.labels"));
				for (int j = 0; j < array.length(); j++) {
					JSONObject obj = array.getJSONObject(j);
					String myUri = obj.getString("uri");
					Map myMap = new HashMap();
					myMap.put("label", obj.getString("label"));
					myMap.put("labelId", obj.getString("labelId"));
					myMap.put("resourceId", obj.getString("resourceId"));
					if (obj.has("dimensionOrMeasure")) myMap.put("dimensionOrMeasure", obj.getString("dimensionOrMeasure"));
					if (obj.has("defaultMask")) myMap.put("defaultMask", obj.getString("defaultMask"));
					if (obj.has("defaultAgg")) myMap.put("defaultAgg", obj.getString("defaultAgg"));
					groupsPropsMap.put(myUri, myMap);
				}
				labelsFound = true;
			}
			if (!getFlat) {
				// A uri such as "/city" has its last slash at 0 and is top level.
				// "/geo/region/city" puts the item under the group for "/geo/region".
				if (uri.lastIndexOf('/') != 0) {
					String groupUri = uri.substring(0, uri.lastIndexOf('/'));
					ItemGroupImpl parent = createGroup(posMap, groupUri, groupsPropsMap);
					parent.addItem(item);
					item.setParentGroup(parent);
				} else posMap.put(uri, item);
			} else posMap.put(uri, item);
		}
		// Nested items and groups are reachable through their parents, so only parentless objects
		// are collected.
		Iterator iter = posMap.keySet().iterator();
		while (iter.hasNext()) {
			String key = (String)iter.next();
			PresentationObject po = (PresentationObject)posMap.get(key);
			if (po instanceof ItemGroup) {
				ItemGroup group = (ItemGroup)po;
				if (group.getParentGroup() == null) list.add(group);
			} else if (po instanceof Item) {
				Item item = (Item)po;
				if (item.getParentGroup() == null) list.add(item);
			}
		}
		return list;
	}

	/**
	 * Builds the same rooted tree as the non-flat path of getItemListFromFields, but from adhoc
	 * fields. It takes the description from getDescription, the mask from getMask and the type
	 * from getType instead of from properties.
	 */
	public static List<PresentationObject> convertAdhocFieldsToPO(List<AdhocField> adhocFields, Schema schema) throws Exception {
		List<PresentationObject> pos = new ArrayList<PresentationObject>();
		ObjectTypeMapper objectTypeMapper = ((SchemaImpl)schema).getObjectTypeMapper();
		Map<String, PresentationObject> posMap = new LinkedHashMap<String, PresentationObject>();
		Map<String, Map<String, String>> groupsPropsMap = new HashMap<String, Map<String, String>>();		
		boolean labelsFound = false;
		for (AdhocField adhocField : adhocFields){
			String uri = adhocField.getProperty("semantic.tree.uri");
			if (uri == null) continue;				
			ItemImpl item = new ItemImpl();
			String id;
			if (adhocField.getName().indexOf('.') != -1) id = adhocField.getName().substring(adhocField.getName().lastIndexOf('.') + 1);
			else id = adhocField.getName();
			
			item.setId(id);			
			String adhocDispaly = adhocField.getProperty("adhoc.display");
			
			if (adhocDispaly.startsWith(REPORT_RESOURCE_KEY_PREAMBLE)) item.setLabelId(adhocDispaly.substring(REPORT_RESOURCE_KEY_PREAMBLE.length(), adhocDispaly.length() - 1));
			else item.setLabel(adhocDispaly);
			item.setDescription(adhocField.getDescription());
			item.setDescriptionId(adhocField.getProperty("semantic.item.desc.id"));
			item.setResourceId(adhocField.getProperty("resourceId"));
			item.setDimensionOrMeasure(adhocField.getProperty("dimensionOrMeasure"));
			item.setDefaultMask(adhocField.getMask());
			item.setDefaultAgg(adhocField.getProperty("defaultAgg"));
			item.setObjectType(objectTypeMapper.getObjectType(adhocField.getType()).toString());
			
			// As with report fields, only the first field with group labels is parsed, and the
			// JSON must have label, labelId and resourceId for each entry.
			if (!labelsFound && adhocField.getProperty("adhoc.tree.labels") != null) {
				JSONArray array = new JSONArray(adhocField.getProperty("adhoc.tree.labels"));
				for (int j = 0; j < array.length(); j++) {
					JSONObject obj = array.getJSONObject(j);
					String myUri = obj.getString("uri");
					Map<String, String> myMap = new HashMap<String, String>();
					myMap.put("label", obj.getString("label"));
					myMap.put("labelId", obj.getString("labelId"));
					myMap.put("resourceId", obj.getString("resourceId"));
					if (obj.has("dimensionOrMeasure")) myMap.put("dimensionOrMeasure", obj.getString("dimensionOrMeasure"));
					if (obj.has("defaultMask")) myMap.put("defaultMask", obj.getString("defaultMask"));
					if (obj.has("defaultAgg")) myMap.put("defaultAgg", obj.getString("defaultAgg"));
					groupsPropsMap.put(myUri, myMap);
				}
				labelsFound = true;
			}
			// Unlike the report-field version there is no flat mode, so any uri with more than one
			// segment is grouped.
			if (uri.lastIndexOf('/') != 0) {
				String groupUri = uri.substring(0, uri.lastIndexOf('/'));
				ItemGroupImpl parent = createGroup(posMap, groupUri, groupsPropsMap);
				parent.addItem(item);
				item.setParentGroup(parent);
			} else {
				posMap.put(uri, item);
			}
		}
		
		for (PresentationObject po : posMap.values()) {
			if (po instanceof ItemGroup) {
				ItemGroup group = (ItemGroup)po;
				if (group.getParentGroup() == null) pos.add(group);
			} else if (po instanceof Item) {
				Item item = (Item)po;
				if (item.getParentGroup() == null) pos.add(item);
			}
		}
		return pos;
	}

	/**
	 * Returns the group for a uri, creating it and its ancestors on first use. Groups are keyed by
	 * last segment alone, so a later uri ending in the same segment gets the group already made,
	 * with its first parent. Labels are looked up by the full uri. For "/geo/region" this makes
	 * "region" and then "geo", which is top level because its last slash is at 0.
	 */
	private static ItemGroupImpl createGroup(Map groupMap, String uri, Map groupProps) throws Exception {
		String id = uri.substring(uri.lastIndexOf('/') + 1); 		
		if (groupMap.containsKey(id)) return (ItemGroupImpl)groupMap.get(id);		
		ItemGroupImpl group = new ItemGroupImpl();
		group.setId(id);
		Map props = (Map)groupProps.get(uri);
		if (props != null) {								
			group.setLabel((String)props.get("label"));
			String labelId = (String)props.get("labelId");			
			// getGroupsLabels writes a missing labelId as "", so an empty value here leaves the
			// labelId unset.
			if (labelId != null && labelId.length() > 0) group.setLabelId(labelId);
			group.setResourceId((String)props.get("resourceId"));
		}
		// The group is registered before its parents are made, so in the shared map a child group
		// precedes its ancestors.
		groupMap.put(id, group);
		// A uri without any slash has no parent segment to create.
		if (uri.lastIndexOf('/') != 0 && uri.indexOf('/') != -1) {
			String parentUri = uri.substring(0, uri.lastIndexOf('/'));
			ItemGroupImpl parent = createGroup(groupMap, parentUri, groupProps);
			group.setParentGroup(parent);
			parent.addItemGroup(group);
		}
		return group;
	}
	
	/**
	 * Builds an object's path from the schema by prepending ancestor ids. City in region in geo
	 * gives "/geo/region/city"; an id not in the schema gives null.
	 */
	private static String getItemUriInSchema(String id, Schema schema) {
		if (!schema.getPresentationObjectsHolder().getPresentationObjects().containsKey(id)) return null;
		PresentationObject po = schema.getPresentationObjectsHolder().getPresentationObjectById(id);
		String uri = "/" + po.getId();
		while (po.getParentGroup() != null) {
			po = po.getParentGroup();
			uri = "/" + po.getId() + uri;
		}
		return uri;
	}

	/**
	 * Filters a saved tree against the current schema. Objects whose id is gone go to deletedPos,
	 * and those whose ancestor ids differ from the schema's go to invalidPos; in both cases their
	 * whole subtree is dropped. Kept objects are rebuilt as new copies whose fields come from the
	 * schema object, and groups recurse with the new copy as parent.
	 */
	public static List<PresentationObject> getItemsForQueryTree(List<PresentationObject> items, ItemGroup parent, Schema schema, List<PresentationObject> deletedPos, List<PresentationObject> invalidPos) {
		List<PresentationObject> newItems = new ArrayList<PresentationObject>();
		for (PresentationObject po : items) {
			if (!schema.getPresentationObjectsHolder().getPresentationObjects().containsKey(po.getId())) {
				deletedPos.add(po);
				continue;
			}
			PresentationObject poFromSchema = schema.getPresentationObjectsHolder().getPresentationObjectById(po.getId());
			// Compares the saved object's ancestor chain in its own tree with the schema object's
			// chain, not with the new parent.
			if (!SemanticDataService.compareTreeStructure(poFromSchema, po)) {
				invalidPos.add(po);
				continue;
			}
			PresentationObject newPo;
			if (po instanceof ItemGroup) {
				ItemGroup group = (ItemGroup)po;
				newPo = new ItemGroupImpl();
				((ItemGroup)newPo).setChildren(getItemsForQueryTree(group.getChildren(), (ItemGroup)newPo, schema, deletedPos, invalidPos));
			} else {
				// A non-group object is read from the schema as an Item, so its type, mask,
				// aggregation and role follow the schema.
				newPo = new ItemImpl();
				((Item)newPo).setObjectType(((Item)poFromSchema).getObjectType());
				((Item)newPo).setDefaultMask(((Item)poFromSchema).getDefaultMask());
				((Item)newPo).setDefaultAgg(((Item)poFromSchema).getDefaultAgg());
				((Item)newPo).setDimensionOrMeasure(((Item)poFromSchema).getDimensionOrMeasure());
			}				
			newPo.setId(poFromSchema.getId());
			newPo.setLabel(poFromSchema.getLabel());
			newPo.setLabelId(poFromSchema.getLabelId());
			newPo.setDescription(poFromSchema.getDescription());
			newPo.setDescriptionId(poFromSchema.getDescriptionId());
			newPo.setResourceId(poFromSchema.getResourceId());
			newPo.setParentGroup(parent);
			newItems.add(newPo);
		}
		return newItems;
	}
	
	/**
	 * Overwrites labels in place with the "adhoc.display" property of the metadata field whose key
	 * is the object's full id. Missing fields and empty labels keep the current label, and groups
	 * recurse through their getItems list.
	 */
	public static List<PresentationObject> resolveLabelsFromMetadata(List<PresentationObject> items, AdhocMetadata metadata) {
		if (items == null || metadata == null) return items;
		for (PresentationObject po : items) {
			if (po instanceof ItemGroup) resolveLabelsFromMetadata((List) ((ItemGroup)po).getItems(), metadata);
			else {
				AdhocField field = metadata.getFieldMap().get(po.getFullId());
				if (field == null) continue;
				String label = field.getProperty("adhoc.display");
				if (StringUtils.isNotEmpty(label)) po.setLabel(label);
			}
		}
		return items;
	}
	
	/**
	 * True when both objects have ancestor chains with the same ids up to the root, for example
	 * both under geo then region. A difference in depth gives false, and the objects' own ids are
	 * not compared.
	 */
	private static boolean compareTreeStructure(PresentationObject schemaPo, PresentationObject topicPo) {
		if (schemaPo.getParentGroup() == null && topicPo.getParentGroup() == null) return true;
		else if (schemaPo.getParentGroup() != null && topicPo.getParentGroup() != null) {
			if (schemaPo.getParentGroup().getId().equals(topicPo.getParentGroup().getId())) return compareTreeStructure(schemaPo.getParentGroup(), topicPo.getParentGroup());
			else return false;
		}		
		return false;
	}
	
	/**
	 * Collects the resource ids of presentation objects bound directly to a NullDataSet, or to a
	 * semantic-layer field whose parent is one. The set removes duplicates.
	 */
	public static Set<String> getConstantResourceIds(Schema schema) {
		Set<String> resourceIds = new HashSet<String>();
		for (Object object : schema.getPresentationObjectsHolder().getPresentationObjects().values()) {
			PresentationObject po = (PresentationObject)object;
			ResourceObject ro = schema.getResourceObjectsHolder().getResourceObjectById(po.getResourceId());
			if (ro instanceof NullDataSet) {
				resourceIds.add(po.getResourceId());
				continue;
			}
			if ((ro instanceof SemanticLayerField) && ro.getParent() instanceof NullDataSet) {
				resourceIds.add(po.getResourceId());
				continue;
			}
		}
		return resourceIds;
	}
	
	/**
	 * Flattens a tree depth first, each group before its children. A repeated id replaces the
	 * stored value but keeps its first position in the LinkedHashMap.
	 */
	public static Map<String, PresentationObject> getTreeAsMap(List<PresentationObject> tree) {		
		Map<String, PresentationObject> items = new LinkedHashMap<String, PresentationObject>();
		if (tree == null || tree.isEmpty()) return items;	
		for (Iterator i = tree.iterator(); i.hasNext();) {
			AbstractPresentationObject item = (AbstractPresentationObject)i.next();
			items.put(item.getId(), item);
			if (item instanceof ItemGroup) {				
				ItemGroup g = (ItemGroup)item;				
				items.putAll(getTreeAsMap(g.getChildren()));
			}
		}

		return items;		
	}
	
	/**
	 * Parses a JSON array model into a tree. When sortOrderMap is given it records 1-based
	 * pre-order positions, so [G1[x], y] gives G1=1, x=2, y=3.
	 */
	public static List<PresentationObject> parseSelectedModel(Schema schema, String model, Map<String, Integer> sortOrderMap) throws Exception {
		JSONArray jArray = new JSONArray(model);
		return processModelList(schema, jArray, sortOrderMap, 0);
	}			

	@SuppressWarnings("unchecked")
	private static List<PresentationObject> processModelList(Schema schema, JSONArray list, Map<String, Integer> sortOrderMap, Integer order) throws Exception {
		
		List<PresentationObject> retList = new ArrayList<PresentationObject>();

		if (list == null)
			return retList;
		for (int i = 0; i < list.length(); i++) {
			JSONObject obj = list.getJSONObject(i);
			// Entries whose type is neither ItemType nor ItemGroupType are skipped.
			if ("ItemType".equals(obj.getString("type"))) {
									
				ItemImpl item = new ItemImpl();
				item.setId(obj.getString("id"));
				item.setLabel(obj.getString("label"));
				if (obj.has("labelId")) {
					String lId = obj.getString("labelId");
					// An empty labelId is stored as null.
					item.setLabelId(lId.length() > 0 ? lId : null);
				}
				processDescription(item, obj);
				// A missing dataType, or the strings "undefined" and "null", fail the whole parse
				// with IllegalArgumentException.
				if (!obj.has("dataType") || obj.getString("dataType").equals("undefined") || obj.getString("dataType").equals("null")) throw new IllegalArgumentException("unknown object type for item : " + item.getId());
				item.setObjectType(obj.getString("dataType"));
				item.setResourceId(obj.getString("resourceId"));
				
				if (sortOrderMap != null) {
					order = order+1;
					sortOrderMap.put(item.getId(), order);
				}
				
				retList.add(item);
				
			} else if ("ItemGroupType".equals(obj.getString("type"))) {
				
				ItemGroupImpl group = new ItemGroupImpl();
				group.setId(obj.getString("id"));
				group.setLabel(obj.getString("label"));
				if (obj.has("labelId")) {
					String lId = obj.getString("labelId");
					group.setLabelId(lId.length() > 0 ? lId : null);
				}
				processDescription(group, obj);
				group.setResourceId(obj.getString("resourceId"));
				if (sortOrderMap != null) { 
					order = order + 1;
					sortOrderMap.put(group.getId(), order);
				}
								
				// The group must have a "children" array. The Integer counter is passed by value,
				// so increments made inside the call are lost and are re-added below from the
				// children's count.
				List ch = processModelList(schema, obj.getJSONArray("children"), sortOrderMap, order);
				if (ch != null) {
					order = order + ch.size();
					for (Iterator iter = ch.iterator(); iter.hasNext();) {
						Object o = iter.next();
						if (o instanceof Item) {
							Item item = (Item)o;
							item.setParentGroup(group);
							group.addItem(item);
						} else if (o instanceof ItemGroup){
							ItemGroupImpl gr = (ItemGroupImpl)o;
							// A child group also adds all of its descendants. For G1 holding G2
							// holding x and y: G1=1, G2=2, x=3, y=4, and after adding 1 and then 2
							// the counter is back at 4.
							order = order + countDescendants(gr);
							gr.setParentGroup(group);
							group.addItemGroup(gr);
						}
					}
				}
				retList.add(group);
			}
		}

		return retList;

	}
	

	/**
	 * Counts every object below a group at all depths, excluding the group itself; a group holding
	 * x and y gives 2.
	 */
	private static int countDescendants(ItemGroup group) {
		int count = 0;
		for (Object o : group.getChildren()) {
			count++;
			if (o instanceof ItemGroup) count += countDescendants((ItemGroup)o);
		}
		return count;
	}

	/**
	 * Optional description keys are copied when present, with empty strings stored as null. Absent
	 * keys leave the existing values unchanged.
	 */
	private static void processDescription(PresentationObject po, JSONObject obj) throws JSONException {
		if (obj.has("descr")) {
			String descr = obj.getString("descr");
			po.setDescription(descr.length() > 0 ? descr : null);
		}
		if (obj.has("descrId")) {
			String descrId = obj.getString("descrId");
			po.setDescriptionId(descrId.length() > 0 ? descrId : null);
		}
	}

	/**
	 * Turns the items of a tree into adhoc fields, taking their data from the schema object with
	 * the same full id. Items with no match produce nothing, and groups recurse with their id
	 * appended to parentUri.
	 */
	public static List<AdhocField> convertPosToAdhocFields(List<PresentationObject> pos, Schema schema, SchemaLabelResolver labelResolver, String parentUri) {
		Map<String, PresentationObject> schemaPos = schema.getPresentationObjectsHolder().getPresentationObjects();
		List<AdhocField> adhocFields = new ArrayList<AdhocField>();
		for (PresentationObject po : pos) {
			if (po instanceof Item) {
				// Every schema object is scanned, and each one with an equal full id adds a field.
				for (PresentationObject schemaPo : schemaPos.values()) {
					if (po.getFullId().equals(schemaPo.getFullId())) {
						Item schemaItem = (Item)schemaPo;
						AdhocField adhocField = new AdhocField(schemaItem.getFullId(), schema.getPresentationObjectsHolder().getPresentationObjectJavaTypeById(schemaItem.getId()));
						if (StringUtils.isNotEmpty(schemaItem.getLabel())) {
							adhocField.setDisplay(schemaItem.getLabel());
							// A plain label that itself starts with "$R{" is kept as the display
							// and also translated through the resolver.
							if (StringUtils.startsWith(schemaItem.getLabel(), REPORT_RESOURCE_KEY_PREAMBLE)) adhocField.setTranslatedDisplay(labelResolver.getPresentationObjectLabel(schemaItem));
						} else if (StringUtils.isNotEmpty(schemaItem.getLabelId())) {
							// With only a labelId, the display becomes "$R{labelId}", the form the
							// readers above turn back into a labelId.
							adhocField.setDisplay(REPORT_RESOURCE_KEY_PREAMBLE + schemaItem.getLabelId() + REPORT_RESOURCE_KEY_POSTAMBLE);
							adhocField.setTranslatedDisplay(labelResolver.getPresentationObjectLabel(schemaItem));
						}
						// A non-empty descriptionId means the description is resolved through the
						// resolver; otherwise the schema's own text is used.
						if (schemaItem.getDescriptionId() != null && !schemaItem.getDescriptionId().equals("")) {
							adhocField.setDescription(labelResolver.getPresentationObjectDescription(schemaItem));
							adhocField.setProperty("semantic.item.desc", adhocField.getDescription());
							adhocField.setProperty("semantic.item.desc.id", schemaItem.getDescriptionId());
						} else {
							adhocField.setDescription(schemaItem.getDescription());
							adhocField.setProperty("semantic.item.desc", adhocField.getDescription());
						}
						// adhoc.tree.uri follows the given tree, while semantic.tree.uri follows
						// the full id with dots turned into slashes, so "a.b" gives "/a/b".
						adhocField.setProperty("adhoc.tree.uri", parentUri + "/" + po.getId());
						adhocField.setProperty("semantic.tree.uri", "/" + schemaItem.getFullId().replace('.', '/'));
						adhocField.setProperty("resourceId", schemaItem.getResourceId());
						adhocField.setProperty("dimensionOrMeasure", schemaItem.getDimensionOrMeasure());
						adhocField.setProperty("defaultMask", schemaItem.getDefaultMask());
						adhocField.setMask(schemaItem.getDefaultMask());
						adhocField.setProperty("defaultAgg", schemaItem.getDefaultAgg());
						adhocField.setAggregateFunction(schemaItem.getDefaultAgg());
						adhocFields.add(adhocField);
					}
				}
			} else if (po instanceof ItemGroup) {
				adhocFields.addAll(convertPosToAdhocFields(((ItemGroup)po).getChildren(), schema, labelResolver, parentUri + "/" + po.getId()));
			}
		}
		return adhocFields;
	}
	
	/**
	 * Roots from the schema holder, with groups before items; a null list is skipped.
	 */
	public static List<PresentationObject> getPosListFromSchema(Schema schema) {
		List rootList = new ArrayList();
		List itemGroups = schema.getPresentationObjectsHolder().getItemGroups();
		List items = schema.getPresentationObjectsHolder().getItems();
		if (itemGroups != null) rootList.addAll(itemGroups);
		if (items != null) rootList.addAll(items);
		return rootList;
	}

	/**
	 * Appends one JSON entry per group in pre-order and returns the same array that was passed in.
	 * Uris grow as parentUri plus "/" plus id, so "" gives "/geo" and then "/geo/region", the keys
	 * createGroup looks labels up by. The label comes from the given group and the resourceId from
	 * the schema group with the same id. Non-group entries are skipped.
	 */
	public static JSONArray getGroupsLabels(List groups, String parentUri, Schema schema, JSONArray groupsArray) throws Exception {
		Iterator iter = groups.iterator();
		while (iter.hasNext()) {
			PresentationObject po = (PresentationObject)iter.next();
			if (po instanceof ItemGroup) {
				ItemGroup group = (ItemGroup)po;
				ItemGroup groupFromSchema = (ItemGroup)schema.getPresentationObjectsHolder().getPresentationObjectById(group.getId());
				JSONObject g = new JSONObject();
				String uri = parentUri + "/" + group.getId();
				try {
					g.put("uri", uri);
					g.put("label", group.getLabel());					
					g.put("labelId", group.getLabelId() == null ? "" : group.getLabelId());
					g.put("resourceId", groupFromSchema.getResourceId());
					groupsArray.put(g);
					List childs = group.getItemGroups();
					if (childs != null && !childs.isEmpty()) getGroupsLabels(childs, uri, schema, groupsArray);
				} catch (JSONException e) {
					// JSON failures are rethrown unchecked so callers need not declare
					// JSONException.
					throw new IllegalArgumentException("", e);
				}
			}
		}
		return groupsArray;
	}

	/**
	 * Collects the schema items named by substitution variables anywhere in a nested operator
	 * tree. Unknown names are skipped, repeats are kept, and a filter that is not an Operator
	 * gives an empty list.
	 */
	public static List<PresentationObject> getUsedItemsFromFilter(Expression filter, Schema schema) {		
		List<PresentationObject> pos = new ArrayList<PresentationObject>();
		if (filter instanceof Operator)	for (Expression operand : ((Operator)filter).getOperands()) {
			if (operand instanceof Operator) pos.addAll(getUsedItemsFromFilter(operand, schema));
			else if (operand instanceof SubstitutionVariable) {
				Item item = (Item)schema.getPresentationObjectsHolder().getPresentationObjectById(((SubstitutionVariable)operand).getName());
				if (item != null) pos.add(item);
			}
		}
		return pos;
	}

	@SuppressWarnings("unchecked")
	public static Map<String, Integer> generateSortOrderByAlign(List<PresentationObject> pos) throws Exception {
		Map<String, Integer> orderMap = new HashMap<String, Integer>();		
		int i = 0;
		for (PresentationObject po : pos) {
			orderMap.put(po.getId(), i++);
			if (po instanceof ItemGroup) {
				ItemGroup group = (ItemGroup)po;
				orderMap.putAll(generateSortOrderByAlign(group.getChildren()));
			}
		}		
		return orderMap;
	}
	
	/**
	 * Replaces one dot-separated segment, so ("a.b.c", "X", 1) gives "a.X.c". An index past the
	 * last segment throws ArrayIndexOutOfBoundsException.
	 */
	public static String replaceLevelInId(String id, String newPart, int newPartIndex) {
		String[] idParts = id.split("\\.");
		idParts[newPartIndex] = newPart;
		return org.apache.commons.lang.StringUtils.join(idParts, ".");
	}
	
	/**
	 * Joins with a dot, so ("geo", "city") gives "geo.city".
	 */
	public static String createOriginalId(String parentId, String childId) {
		return new StringBuffer().append(parentId).append(".").append(childId).toString();
	}
	
	/**
	 * Replaces a leading digit, then each listed character, with "_". Inside the class, "+-/" is a
	 * range covering + , - . and /. For example "1st name" becomes "_st_name".
	 */
	public static String formatId(String id) {
		if (id == null) return null;
		id = id.replaceAll("^[0-9]", "_");
		id = id.replaceAll("[\\r\\n\\[\\]() .,'\"#$=!%+-/*><:]", "_");
		return id;
	}
	
	/**
	 * Collapses doubled single quotes, so "it''s" becomes "it's"; rq below does the reverse. Null
	 * passes through both.
	 */
	public static String rdq(String s) {
		return s != null ? s.replaceAll("''", "'") : null;
	}
	
	public static String rq(String s) {
		return s != null ? s.replaceAll("'", "''") : null;
	}
	
	/**
	 * A non-letter first character becomes "_" and every later non-word character becomes "_", so
	 * "2 sales-total" becomes "__sales_total". An empty string throws on substring.
	 */
	public static String formatParameterName(String s) {
		return s.substring(0,1).replaceAll("[^a-zA-Z]","_") + s.substring(1).replaceAll("\\W","_");
	}

	/**
	 * Label data of one presentation group, as one entry of the "adhoc.tree.labels" JSON that
	 * getGroupsLabels writes; uri is the group's path in the tree.
	 */
	public static class PresentationGroupElement {
		private String uri;
		private String label;
		private String labelId;
		private String description;
		private String descriptionId;

		public String getUri() {
			return uri;
		}

		public void setUri(String uri) {
			this.uri = uri;
		}

		public String getLabel() {
			return label;
		}

		public void setLabel(String label) {
			this.label = label;
		}

		public String getLabelId() {
			return labelId;
		}

		public void setLabelId(String labelId) {
			this.labelId = labelId;
		}

		public String getDescription() {
			return description;
		}

		public void setDescription(String description) {
			this.description = description;
		}

		public String getDescriptionId() {
			return descriptionId;
		}

		public void setDescriptionId(String descriptionId) {
			this.descriptionId = descriptionId;
		}

		private String resourceId;

		public String getResourceId() {
			return resourceId;
		}

		public void setResourceId(String resourceId) {
			this.resourceId = resourceId;
		}
	}

	/**
	 * Writes a map as one JSON object, for example {"city":0,"name":1}, the form the
	 * "semantic.tree.sort.order" property is read back in.
	 */
	public static String convertToJsonMap(Map<String, ?> map) {
		JSONObject json = new JSONObject();
		try {
			for (Map.Entry<String, ?> entry : map.entrySet()) {
				// Values are stored as given.
				json.put(entry.getKey(), entry.getValue());
			}
		} catch (JSONException e) {
			// Failures are rethrown unchecked so callers need not declare JSONException.
			throw new IllegalArgumentException("", e);
		}
		return json.toString();
	}

	/**
	 * Writes the groups as the "adhoc.tree.labels" JSON array, in the same shape getGroupsLabels
	 * gives: a null labelId is written as "", a null description is left out.
	 */
	public static String convertToJsonPresentationGroups(List<PresentationGroupElement> groups) {
		JSONArray groupsArray = new JSONArray();
		try {
			for (PresentationGroupElement group : groups) {
				JSONObject g = new JSONObject();
				g.put("uri", group.getUri());
				g.put("label", group.getLabel());
				g.put("labelId", group.getLabelId() == null ? "" : group.getLabelId());
				// description and descriptionId are written in addition to the keys
				// getGroupsLabels produces; the readers in this class use only uri, label,
				// labelId, resourceId and the optional item keys.
				g.put("description", group.getDescription());
				g.put("descriptionId", group.getDescriptionId());
				g.put("resourceId", group.getResourceId());
				groupsArray.put(g);
			}
		} catch (JSONException e) {
			throw new IllegalArgumentException("", e);
		}
		return groupsArray.toString();
	}
}
