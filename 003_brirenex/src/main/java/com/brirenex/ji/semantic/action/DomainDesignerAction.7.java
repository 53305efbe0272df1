package com.brirenex.ji.semantic.action;
import com.brirenex.commons.semantic.ConfigurationObject;
import com.brirenex.commons.semantic.Item;
import com.brirenex.commons.semantic.ItemGroup;
import com.brirenex.commons.semantic.Schema;
import com.brirenex.commons.semantic.SchemaHolder;
import com.brirenex.commons.semantic.datasource.SemanticLayerFactory;
import com.brirenex.commons.semantic.dsimpl.JdbcBaseDataSet;
import com.brirenex.commons.semantic.dsimpl.JdbcTableDataSet;
import com.brirenex.commons.semantic.impl.ItemGroupImpl;
import com.brirenex.commons.semantic.impl.ItemImpl;
import com.brirenex.commons.semantic.metaapi.CalculatedField;
import com.brirenex.commons.semantic.metaapi.MetaData;
import com.brirenex.commons.semantic.metaapi.MetaEntity;
import com.brirenex.commons.semantic.metaapi.MetaItem;
import com.brirenex.commons.semantic.metaapi.MetaLevel;
import com.brirenex.commons.semantic.metaapi.MetaRelation;
import com.brirenex.commons.semantic.metaapi.impl.MetaDataImpl;
import com.brirenex.commons.semantic.metaapi.impl.MetaEntityImpl;
import com.brirenex.commons.semantic.metaapi.impl.MetaItemImpl;
import com.brirenex.commons.semantic.metaapi.impl.MetaLevelImpl;
import com.brirenex.commons.semantic.metaapi.impl.MetaRelationImpl;
import com.brirenex.commons.semantic.metaapi.impl.jdbc.JdbcMetaData;
import com.brirenex.jasperserver.api.engine.common.service.EngineService;
import com.brirenex.jasperserver.api.engine.jasperreports.service.impl.EngineServiceImpl;
import com.brirenex.ji.semantic.domaindesigner.DomainDesignerConstants;
import com.brirenex.ji.semantic.domaindesigner.DomainSchema;
import com.brirenex.ji.semantic.domaindesigner.DomainSchemaBuilder;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletResponse;
import org.json.JSONArray;
import org.json.JSONObject;
import org.springframework.beans.factory.BeanFactoryAware;
import org.springframework.webflow.execution.Event;
import org.springframework.webflow.execution.RequestContext;

public class DomainDesignerAction extends BaseSemanticLayerAction implements BeanFactoryAware, DomainDesignerConstants {

	private SemanticLayerFactory semanticLayerFactory;
	
	private ConfigurationObject slConfig;
	
	private EngineService adhocEngine;
	
	private DomainSchema domainSchema;


	/**
	 * Auto-generate joins of tables in the design-time model (metadata).
	 */
	private Set autoGenerateJoins(Map dsmdMap, DomainDesignerData metaData) {
		Set relations = new HashSet();
		
		// Limit the relation lookup to the levels that are tables;
		List<MetaLevel> allScope = metaData.getSelectedData().getRootLevel().getSubLevels();
		List<MetaLevel> tableScope = new ArrayList<MetaLevel>();
		for (MetaLevel level : allScope) {
			if (level.getProperties().get("table") != null) {
				tableScope.add(level);
			}
		}

		for (Iterator dsIter = dsmdMap.keySet().iterator(); dsIter.hasNext();) {
			String dsId = (String)dsIter.next();
			MetaData dsMd = (MetaData)dsmdMap.get(dsId);
			// The scope must be set before getRelations(), so that JDBC relation discovery only
			// covers the selected levels that have a "table" property.
			if (dsMd instanceof JdbcMetaData) {
				((JdbcMetaData)dsMd).setRelationsScope(tableScope);
			}
			List metaRelations = dsMd.getRelations();
			for(Iterator iter = metaRelations.iterator(); iter.hasNext();){
				MetaRelation relation = (MetaRelation)iter.next();
				String leftId = ((MetaEntity)relation.getLeftEntity()).getId();
				String rightId = ((MetaEntity)relation.getRightEntity()).getId();
				MetaEntity targetLeft = metaData.getSelectedData().getEntityById(leftId);
				MetaEntityImpl targetRight = (MetaEntityImpl) metaData.getSelectedData().getEntityById(rightId);
				if(targetLeft!= null && targetRight != null){
					// if the join is within a single table, then create a copy of the table
					// for the right side and join to that copy instead.
					MetaRelationImpl newRel = null;
					String leftTableId = targetLeft.getParentLevel().getId();
					String rightTableId = targetRight.getParentLevel().getId();
					// A join whose two sides sit in the same table becomes a join to a copy of
					// that table, named with the suffix "1". For example, orders.parent_id =
					// orders.id turns into orders.id = orders1.parent_id.
					if(leftTableId.equals(rightTableId)){
						String suffix = "1";
						MetaLevelImpl newLevel = null;
						// first check: has the copy already been created for the self-join?
						String newTableId = rightTableId+suffix;
						// Copies are registered in the entity map (see below), so every later
						// self-join on the same table, in this run or in earlier runs, reuses the
						// one copy.
						newLevel = (MetaLevelImpl)metaData.getSelectedData().getEntityById(newTableId);
						if(newLevel == null){
							// if not, create the copy now;
							newLevel = createNewTableForJoins(targetRight.getParentLevel(), suffix);
							newLevel.setParentLevel(metaData.getSelectedData().getRootLevel());
							metaData.getSelectedData().getRootLevel().getSubLevels().add(newLevel);
							// The copy must be in the entity map before the lookup of the renamed
							// right field below, or that lookup finds nothing.
							metaData.getSelectedData().addLevelToEntityMap(newLevel);
						}
						// point the right side at the matching field of the copy
						int k = rightId.lastIndexOf(".");
						if(k > 0){
							rightId = rightId.substring(0, k) + suffix + rightId.substring(k);
						}
						MetaEntityImpl newTargetRight = (MetaEntityImpl)metaData.getSelectedData().getEntityById(rightId);
						newRel = new MetaRelationImpl(targetLeft, newTargetRight);
					} else {
						newRel =  new MetaRelationImpl(targetLeft, targetRight);
					}
					// Every generated join is an inner join.
					newRel.addProperty("type", "inner");
					relations.add(newRel);
				}
			}	
		}
		return relations;
	}
	
	private MetaLevelImpl createNewTableForJoins(MetaLevel oldTable, String suffix){
		MetaLevelImpl newLevel = new MetaLevelImpl();
		newLevel.setId(oldTable.getId()+suffix);
		newLevel.setLabel(oldTable.getLabel() + suffix);
		// This is a shallow clone, so the copy shares property values with the source. The
		// properties must be a HashMap, or the cast fails.
		Map props = (HashMap) ((HashMap)oldTable.getProperties()).clone();
		props.put("itemId", props.get("itemId")+suffix);
		props.put("originalId", props.get("originalId")+suffix);
		newLevel.setProperties(props);
		newLevel.setItems(new ArrayList());
		List<MetaItem> items = oldTable.getItems();
		for (MetaItem item : items) {
			MetaItemImpl newItem = createNewFieldForJoins(item, suffix);
			newItem.setParentLevel(newLevel);
			newLevel.getItems().add(newItem);
		}
		return newLevel;
	}
	
	/**
	 * Copies a field for the table copy. The suffix goes before the last dot of both the id and
	 * the originalId, so "public.orders.id" becomes "public.orders1.id". The label is kept
	 * unchanged.
	 */
	private MetaItemImpl createNewFieldForJoins(MetaItem oldItem, String suffix){
	    MetaItemImpl newItem = new MetaItemImpl();
		String id = oldItem.getId();
		int k = id.lastIndexOf(".");
		if(k > 0){
			id = id.substring(0, k) + suffix + id.substring(k);
		}
		newItem.setId(id);
		newItem.setLabel(oldItem.getLabel());
		newItem.setType(oldItem.getType());
		Map props = (HashMap) ((HashMap)oldItem.getProperties()).clone();
		id = (String)props.get("originalId");
		k = id.lastIndexOf(".");
		if(k > 0){
			id = id.substring(0, k) + suffix + id.substring(k);
		}
		props.put("originalId", id);
		newItem.setProperties(props);
		return newItem;
	}
	
	/**
	 * Produces [{"left":"a.x","right":"b.y","type":"inner"}, ...]. Property values are written
	 * through toString() inside quotes. If there is no selection or there are no relations, the
	 * result is "[]".
	 */
	private String createJoinsJSON(DomainDesignerData designerData) {
		StringBuffer sb = new StringBuffer();
		sb.append("[");
		if(designerData.getSelectedData() != null && designerData.getSelectedData().getRelations() != null){
			for(Iterator iter = designerData.getSelectedData().getRelations().iterator(); iter.hasNext();){
				MetaRelation relation = (MetaRelation)iter.next();
				sb.append("{");
				sb.append("\"left\""+":"+"\""+ relation.getLeftEntity().getId()+"\"" + ",");
				sb.append("\"right\""+":"+"\""+ relation.getRightEntity().getId()+"\"");
				Map props = relation.getProperties();
				if(props != null){
					for(Iterator it = props.keySet().iterator(); it.hasNext(); ){
						String key = (String)it.next();
						Object value = props.get(key);
						sb.append(",\"" + key+ "\""+":"+"\"" + value.toString()+"\"");
					}
				}
				sb.append("}");
				// Commas go only between entries, never after the last one.
				if(iter.hasNext()){
					sb.append(",");
				} 
			}
		}	
		sb.append("]");
		return sb.toString();
	}	
	
	/**
	 * Builds the item tree recursively from the JSON nodes. Nodes whose type is neither
	 * ItemGroupType nor ItemType are skipped. "type" and "itemId" are required on every node, and
	 * "children" on groups; getString and getJSONArray throw if they are missing.
	 */
	private List getItems(JSONArray children, ItemGroup parentGroup) throws Exception {
		List items = new ArrayList();
		for (int i = 0; i < children.length(); i++) {
			JSONObject object = children.getJSONObject(i);
			String type = object.getString("type");
			if (type.equals("ItemGroupType")) {
				ItemGroup itemGroup = new ItemGroupImpl();
				itemGroup.setId(object.getString("itemId"));
				itemGroup.setLabel(object.optString("label", null));
				itemGroup.setDescription(object.optString("descr", null));
				itemGroup.setLabelId(object.optString("labelId", null));
				itemGroup.setDescriptionId(object.optString("descrId", null));
				itemGroup.setResourceId(object.optString("resourceId", null));
				JSONArray chds = object.getJSONArray("children");
				itemGroup.setParentGroup(parentGroup);
				itemGroup.setChildren(getItems(chds, itemGroup));
				items.add(itemGroup);
				// Groups always end up with a non-null item list.
				if(itemGroup.getItems() == null){
					itemGroup.setItems(new ArrayList());
				}
			} else if (type.equals("ItemType")) {
				Item item = new ItemImpl();
				item.setId(object.getString("itemId"));
				item.setLabel(object.optString("label", null));
				item.setDescription(object.optString("descr", null));
				item.setLabelId(object.optString("labelId", null));
				item.setDescriptionId(object.optString("descrId", null));
				item.setResourceId(object.optString("resourceId", null));
				item.setObjectType(object.optString("dataType", null));
				item.setDimensionOrMeasure(getValueIfNotNullOrNone(object, "dimensionOrMeasure"));
				item.setDefaultMask(getValueIfNotNullOrNone(object, "defaultMask"));
				item.setDefaultAgg(getValueIfNotNullOrNone(object, "defaultAgg"));
				item.setParentGroup(parentGroup);
				items.add(item);
			}
		}
		return items;
	}
	
	/**
	 * Treats a missing value and the literal strings "null" and "none" alike as no value. For
	 * example, defaultAgg "none" becomes null.
	 */
	private String getValueIfNotNullOrNone(JSONObject o, String field){
		if(o == null || field == null) return null;
		String value = o.optString(field, null);
		if(value == null || value.equals("null") || value.equals("none")) return null;
		return value;
	}
	
	private MetaDataImpl buildJoinView(DomainDesignerData metaData, Map<Set<String>, String> tablesToIslandsMap) throws Exception{		
		if(metaData.getSelectedData() != null){
			Map<Set<String>, List<MetaRelation>> islandCandidates = new HashMap<Set<String>, List<MetaRelation>>(); 
			List<CalculatedField> calcFields = new ArrayList<CalculatedField>();
			// initialize all tables as potential data islands which may or may not have join-lists to other tables;
			for(Iterator iter = metaData.getSelectedData().getRootLevel().getSubLevels().iterator(); iter.hasNext();){
				MetaLevel table = (MetaLevel)iter.next();
				// crossTablesFieldsLevel never becomes a candidate. constant_fields_level does,
				// but it is skipped in the output and added separately below.
				if (!table.getId().equals("crossTablesFieldsLevel")) {
					Set s = new HashSet();
					s.add(table.getId());
					islandCandidates.put(s, Collections.EMPTY_LIST);
				}
				for(MetaItem item : table.getItems()) {
					if (item instanceof CalculatedField) {
						calcFields.add((CalculatedField)item);
					}
				}
			}
			// combine islands in one if they are connected by a join;
			for(Iterator relIter = metaData.getSelectedData().getRelations().iterator(); relIter.hasNext();){
				MetaRelation rel = (MetaRelation) relIter.next();
				MetaItem leftItem = (MetaItem) rel.getLeftEntity();
				String leftTableId = leftItem.getParentLevel().getId();
				MetaItem rightItem = (MetaItem) rel.getRightEntity();
				String rightTableId = rightItem.getParentLevel().getId();
				Set ls = null;
				for(Iterator lsIter = islandCandidates.keySet().iterator(); lsIter.hasNext() ; ){
					Set set = (Set)lsIter.next();
					if(set.contains(leftTableId)){
						ls = set;
						break;
					}
				}
				
				Set rs = null;
				for(Iterator rsIter = islandCandidates.keySet().iterator(); rsIter.hasNext() ; ){
					Set set = (Set)rsIter.next();
					if(set.contains(rightTableId)){
						rs = set;
						break;
					}
				}
				if (ls != null && rs != null) {
					Set newSet = new HashSet();
					newSet.addAll(ls);
					newSet.addAll(rs);
					// The lists are always fresh copies, because the initial
					// Collections.EMPTY_LIST cannot be modified.
					List relList = new ArrayList();
					// When both tables are already in the same island, the existing joins are
					// copied and this join is appended. The set is removed and put back unchanged.
					if (ls.equals(rs)){
						relList.addAll(islandCandidates.get(ls));
					} else {
						// two different islands: merge the joins of both
						relList.addAll(islandCandidates.get(ls));
						relList.addAll(islandCandidates.get(rs));
					}
					relList.add(rel);
					islandCandidates.remove(ls);
					islandCandidates.remove(rs);
					islandCandidates.put(newSet, relList);
				}
			}
			
			// go thru the list and add all single tables as old levels,
			// and all islands as one synthetic level per island;
			MetaDataImpl metaData2 = new MetaDataImpl();
			MetaLevelImpl root = new MetaLevelImpl();
			root.setId("root");
			root.setSubLevels(new ArrayList());
			metaData2.setRootLevel(root);
			// Island numbers start at 1 and follow the HashMap's iteration order over the table
			// sets, not the order of the joins.
			int k = 1;
			for(Iterator iter1 = islandCandidates.keySet().iterator(); iter1.hasNext();){
				Set tables = (Set)iter1.next();
				if(tables.size() == 1){
					// table that doesn't make any joins;
					String tname = (String)tables.iterator().next();
					if (!tname.equals("crossTablesFieldsLevel") && !tname.equals("constant_fields_level")) {
						MetaLevelImpl table = cloneMetaLevel((MetaLevel)metaData.getSelectedData().getEntityById(tname));
						table.setParentLevel(root);
						root.getSubLevels().add(table);
						metaData2.addLevelToEntityMap(table);
					}
				} else {
					// data island level holding the joined tables
					MetaLevelImpl di = new MetaLevelImpl();
					di.setId(metaData.getDataIslandLabel() + k++);
					di.setLabel(di.getId());
					if(di.getProperties() == null){
						di.setProperties(new HashMap());
					}
					// The island id doubles as its datasource, repo, original, item and table id.
					// The isIsland flag marks the level as synthetic.
					di.getProperties().put("datasourceId", di.getId());
					di.getProperties().put("repoId", di.getId());
					di.getProperties().put("originalId", di.getId());
					di.getProperties().put("itemId", di.getId());
					di.getProperties().put("dataSource", di.getId());
					di.getProperties().put("table", di.getId());
					di.getProperties().put("isIsland", Boolean.TRUE.toString());
					di.setSubLevels(new ArrayList());
					di.setItems(new ArrayList());
					for(Iterator tableIter = tables.iterator(); tableIter.hasNext();){
						String tname = (String)tableIter.next();
						MetaLevelImpl table = cloneMetaLevel((MetaLevel)metaData.getSelectedData().getEntityById(tname));
						table.setParentLevel(di);
						di.getSubLevels().add(table);
						metaData2.addLevelToEntityMap(table);
					}
					metaData2.addMetaEntityToMap(di);
					root.getSubLevels().add(di);
				}
			}
			MetaLevelImpl constants = (MetaLevelImpl) metaData.getSelectedData().getEntityById("constant_fields_level");
			MetaLevel crossTablesLevel = (MetaLevel) metaData.getSelectedData().getEntityById("crossTablesFieldsLevel");
			if (constants != null) {
				MetaLevel cloned = cloneMetaLevel(constants);
				metaData2.addToRootAndEntityMap (cloned);
			}
			// Each cross-table calculated field goes to the first output level that holds a table
			// from the set mapped to the field's islandId. It is added at most once, and dropped
			// if nothing matches. Every item here must be a CalculatedField that carries an
			// islandId.
			if (crossTablesLevel != null) {
				for (MetaItem item : crossTablesLevel.getItems()) {
					CalculatedField calcField = (CalculatedField) item;
					boolean islandFound = false;
					String islandId = (String)calcField.getProperty("islandId");
					for (Map.Entry<Set<String>, String> entry : tablesToIslandsMap.entrySet()) {
						String islandIdFromMap = entry.getValue();
						if (islandId.equals(islandIdFromMap)) {
							for (MetaLevel di : metaData2.getRootLevel().getSubLevels()) {
								for (String  islandTableId: entry.getKey()) {
									if (di.getSubLevels() != null) {
										for (MetaLevel islandTable : di.getSubLevels()) {
											if (islandTableId.equals(islandTable.getId())) {
												MetaItemImpl cloned = cloneMetaItem(calcField);
												cloned.setParentLevel(di);
												// The id is the level's itemId plus the field's
												// itemId, for example "Island1.total". originalId
												// gets the same value.
												cloned.setId(di.getProperty("itemId") + "." + cloned.getProperty("itemId"));
												cloned.addProperty("originalId", di.getProperty("itemId") + "." + cloned.getProperty("itemId"));
												di.getItems().add(cloned);
												metaData2.addMetaEntityToMap(cloned);
												islandFound = true;
												break;
											}
										}
									}
									if (islandFound) {
										break;
									}
								}
								if (islandFound) {
									break;
								}
							}
							if (islandFound) {
								break;
							}
						}
					}
				}
			}
			metaData2.setProperties(new HashMap());
			// Maps each table set to the joins that connect it; single tables map to an empty
			// list.
			metaData2.getProperties().put("island2joinMap", islandCandidates);
			return metaData2;
		}
		// Returns null when nothing is selected.
		return null;
	}	
	
	private String removeSchemaPrefixesFromDomainSchema(String schemaXml) throws Exception {
		String result = schemaXml;
		Schema schema = semanticLayerFactory.getSchemaFromXML(schemaXml);
		List schemaResourcesList = schema.getResourceObjectsHolder().getResources();
		Iterator resources = schemaResourcesList.iterator();
		while (resources.hasNext()) {
			Object resource = resources.next();
			if (resource instanceof JdbcBaseDataSet) {
				JdbcBaseDataSet dataSet = (JdbcBaseDataSet) resource;
				if(resource instanceof JdbcTableDataSet){
					String originalTableName = ((JdbcTableDataSet)dataSet).getTableName();
					String tableNameWithoutPrefix = null;
					// Only the first dot-separated part is removed: "public.orders" becomes
					// "orders", "db.public.orders" becomes "public.orders", and "orders" stays as
					// it is. Only JdbcTableDataSet resources are changed.
					String[] nameParts = originalTableName.split("\\.");
					if (nameParts.length > 1) {
						tableNameWithoutPrefix = originalTableName.substring(nameParts[0].length() + 1);
					} else {
						tableNameWithoutPrefix = nameParts[0];
					}
					((JdbcTableDataSet)dataSet).setTableName(tableNameWithoutPrefix);
				}
			}
		}
		result = semanticLayerFactory.getXMLFromSchema(schema);
		return result;
	}
	
	/**
	 * Writes the designer data as a domain schema XML download to the response.
	 */
	public Event exportToXML(RequestContext context) throws Exception{
		context.getExternalContext().getSessionMap().asMap();
		SchemaHolder schemaHolder = (SchemaHolder) getSchemaHolder(context);
		DomainDesignerData metaData = (DomainDesignerData) getDesignerData(context);
		DomainSchemaBuilder domainSchemaBuilder = (DomainSchemaBuilder) domainSchema.getBuilder(schemaHolder,metaData);
		String schemaXml = domainSchemaBuilder.createSchemaXml(((EngineServiceImpl) adhocEngine).getDataSourceServiceFactories());
		String exportSchemaPrefix = (String) context.getRequestParameters().get("exportSchemaPrefix");
		// Prefixes are stripped only when the parameter is exactly "false". If it is absent, the
		// names are kept.
		if(exportSchemaPrefix != null && "false".equals( exportSchemaPrefix ) ) {
			schemaXml = removeSchemaPrefixesFromDomainSchema(schemaXml);	
		}
		// The debug copy is optional, and a failed write is ignored so that the download still
		// goes out.
		if(slConfig.getDesign2schemaDebugPath() != null){
			try {
				OutputStreamWriter out = new OutputStreamWriter(new FileOutputStream(slConfig.getDesign2schemaDebugPath()),"UTF-8");
				out.write(schemaXml);
				out.close();
			} catch (IOException e) {
			}
		}
		HttpServletResponse response = (HttpServletResponse) context.getExternalContext().getNativeResponse();
		response.setContentType("text/xml");
		response.setHeader("Content-Disposition", "attachment; filename=schema.xml");
		response.setHeader("Pragma", "");
		response.setHeader("Cache-Control", "no-store");
		ServletOutputStream stream = response.getOutputStream();
		stream.write(schemaXml.getBytes("UTF-8"));
		stream.flush();
		stream.close();
		// Tells Web Flow that the response is already written, so no view is rendered after
		// success.
		context.getExternalContext().recordResponseComplete();
		return success();
	}

}
