package com.brirenex.ji.semantic.action;
import com.brirenex.commons.semantic.PresentationDataSource;
import com.brirenex.commons.semantic.metaapi.CalculatedField;
import com.brirenex.commons.semantic.metaapi.MetaEntity;
import com.brirenex.commons.semantic.metaapi.MetaItem;
import com.brirenex.commons.semantic.metaapi.MetaLevel;
import com.brirenex.commons.semantic.metaapi.impl.CalculatedFieldImpl;
import com.brirenex.commons.semantic.metaapi.impl.MetaDataImpl;
import com.brirenex.commons.semantic.metaapi.impl.MetaLevelImpl;
import com.brirenex.commons.semantic.tree.MetaDataTreeDataProvider;
import com.brirenex.ji.semantic.domaindesigner.DomainDesignerConstants;
import com.brirenex.ji.semantic.domaindesigner.DomainDesignerService;
import com.brirenex.ji.semantic.domaindesigner.DomainDesignerServiceImpl;
import com.brirenex.ji.semantic.domaindesigner.DomainSchema;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.springframework.beans.factory.BeanFactoryAware;
import org.springframework.webflow.execution.Event;
import org.springframework.webflow.execution.RequestContext;

/**
 * Web Flow actions for the domain designer's calculated fields: create, delete, dependency checks
 * before table removal or unjoin, and rebuilding the join tree kept in the session.
 */
public class DomainDesignerAction extends BaseSemanticLayerAction implements BeanFactoryAware,
		DomainDesignerConstants {

		/**
		 * Static and non-final, so the value is shared by every instance; it labels the
		 * cross-table level when that level is first created, and is null until assigned.
		 */
		public static String CROSS_TABLES_FIELDS_LABEL;
		public static String CONSTANTS_LABEL;
	private DomainSchema domainSchema;
	private DomainDesignerService domainDesignerService;

	public Event createCalcField(RequestContext context) throws Exception {

		context.getExternalContext().getSessionMap().asMap();

		String calcFieldString = context.getRequestParameters().get("calculateField");

		String parentId = context.getRequestParameters().get("parentId");
		String islandId = context.getRequestParameters().get("islandId");

		String oldName = context.getRequestParameters().get("oldCalcFieldName");

		// pseudo calcField
		JSONObject obj = new JSONObject(calcFieldString);

		// getString throws JSONException if name, type or expression is absent, so the action
		// fails before the metadata is touched.
		String name = obj.getString("name");
		String type = obj.getString("type");
		String expression = obj.getString("expression");

		DomainDesignerData designerData = getDesignerData(context);
		CalculatedFieldImpl calcField = new CalculatedFieldImpl();
		calcField.setId(name);
		calcField.setLabel(name);
		calcField.addProperty("JavaType", type);
		calcField.addProperty("itemId", name);
		calcField.setExpression(expression);

		// set datasource with id (the last selected one wins)
		PresentationDataSource pds = null;
		
		// Only the last entry in the map's iteration order is kept. With no selected datasource
		// pds stays null, and lines 83 and 124 then throw.
		for (@SuppressWarnings("rawtypes") Map.Entry entry : designerData.getSelectedDatasources().entrySet() ) {
            pds = (PresentationDataSource)entry.getValue();
        }

		// Cross-table fields and constants go into shared synthetic levels that are created on
		// first use; any other parentId must name an existing level in the selected data.
		if (parentId.equals("crossTablesFieldsLevel")) {
			MetaLevelImpl crossTablesFields = (MetaLevelImpl) designerData.getSelectedData().getEntityById("crossTablesFieldsLevel");
			if (crossTablesFields == null) {
				
				// create new space for cross_table fields
				crossTablesFields = new MetaLevelImpl();
				crossTablesFields.setId("crossTablesFieldsLevel");
				crossTablesFields.setLabel(CROSS_TABLES_FIELDS_LABEL);
				crossTablesFields.setItems(new ArrayList<MetaItem>());
				crossTablesFields.addProperty("itemId", "crossTablesFieldsLevel");
				crossTablesFields.addProperty("table", "crossTablesFieldsLevel");
				crossTablesFields.addProperty("originalId", "crossTablesFieldsLevel");
				crossTablesFields.addProperty("dataSource", pds.getId());
				crossTablesFields.addProperty("datasourceId", pds.getDesignId());
				designerData.getSelectedData().addToRootAndEntityMap(crossTablesFields);
			}

			calcField.setParentLevel(crossTablesFields);
			calcField.addProperty("islandId", islandId);
			calcField.setIsCrossTableField(true);

		} else if(parentId.equals("constant_fields_level")) {
			MetaLevelImpl constants = (MetaLevelImpl) designerData.getSelectedData().getEntityById("constant_fields_level");
			if (constants == null) {
				constants = new MetaLevelImpl();
				constants.setId("constant_fields_level");
				constants.setLabel(CONSTANTS_LABEL);
				constants.setItems(new ArrayList<MetaItem>());
				constants.addProperty("itemId", "constant_fields_level");
				constants.addProperty("table", "constant_fields_level");
				constants.addProperty("originalId", "constant_fields_level");
				constants.addProperty("dataSetType", "nullDataSet");
				
				// Only the first datasource is used; the break stops the loop after one pass.
				for (@SuppressWarnings("rawtypes") Iterator dsIterator = designerData.getSelectedDatasources().values().iterator(); dsIterator.hasNext();) {
					PresentationDataSource ds = (PresentationDataSource) dsIterator.next();
					constants.addProperty("dataSource", ds.getDesignId());
					break;
				}
				designerData.getSelectedData().addToRootAndEntityMap(constants);
			}

			calcField.setParentLevel(constants);
			calcField.setIsConstant(true);
		}
		else {
			MetaLevel parent = (MetaLevel) designerData.getSelectedData().getEntityById(parentId);
			calcField.setParentLevel(parent);
		}

		// The field is attached before its id is qualified, so the parent's item list holds the
		// same object that is renamed below.
		calcField.getParentLevel().getItems().add(calcField);
		// Qualifies the id with the parent level, e.g. parent "crossTablesFieldsLevel" and name
		// "total" give "crossTablesFieldsLevel.total". It must run after setParentLevel.
		calcField.setId(calcField.getParentLevel().getId() + "." + calcField.getId());
		calcField.addProperty("originalId", calcField.getParentLevel().getProperty("originalId") + "." + calcField.getProperty("itemId"));
		calcField.addProperty("table", calcField.getParentLevel().getProperty("table"));
		calcField.addProperty("dataSource", pds.getId());
		calcField.addProperty("datasourceId", pds.getDesignId());
		designerData.getSelectedData().addMetaEntityToMap(calcField);

		// On rename, every expression that still refers to the old parentItemId.itemId is
		// rewritten to the new one.
		if (oldName != null) {
			String newName = calcField.getParentLevel().getProperty("itemId") + "." + calcField.getProperty("itemId");

			if (!oldName.equals(newName)) {
				// item name was changed
				replaceCalcFieldIdInInvolvedFieldsExpressions(oldName, newName, designerData.getSelectedData());
			}
		}
		// The join view is rebuilt first so that the new field can be found in the joined data
		// below. The id sent back is the one from the joined data.
		this.updateCalcFieldsJoinTreeDataProvider(context);

		CalculatedField cf = (CalculatedField) CalculatedFieldImpl.findMetaItemByExpressionId(calcField.getExpressionId(), designerData.getJoinedData(), true);

		context.getRequestScope().put("ajaxResponseModel", new JSONArray().put(new JSONObject().put("id", cf.getId())));
		return success();
	}

	public Event validateCalculateFieldDeletion(RequestContext context) throws Exception {

		String calcFieldId = context.getRequestParameters().get("calculateField");
		DomainDesignerData designerData = getDesignerData(context);

		CalculatedField calcField = null;
		for (MetaEntity entity : designerData.getJoinedData().getEntityMap().values()) {
			// When several entities share the expression id, the last one found wins. If none
			// matches, calcField stays null and line 159 throws.
			if (entity instanceof CalculatedField && calcFieldId.equals(((CalculatedField) entity).getExpressionId())) {
				calcField = (CalculatedField) entity;
			}
		}

		Set<String> involvedFieldsIds = new HashSet<String>();
		Set<String> involvedFieldsExpressionIds = new HashSet<String>();

		for (CalculatedField involvedField : calcField.getInvolvedFields(designerData.getSelectedData())) {
			involvedFieldsIds.add(involvedField.getId());
			involvedFieldsExpressionIds.add(involvedField.getExpressionId());
		}

		StringBuffer sb = new StringBuffer();
		sb.append("<div id='involvedFieldsIds'>").append(new JSONArray(involvedFieldsIds).toString()).append("</div>");
		sb.append("<div id='involvedFieldsExpressionIds'>").append(new JSONArray(involvedFieldsExpressionIds).toString()).append("</div>");

		// The reply is HTML holding two JSON arrays when other fields depend on this one;
		// otherwise it is the JSON string "success".
		context.getRequestScope().put("ajaxResponseModel", (involvedFieldsExpressionIds.size() > 0) ? sb.toString() : "\"success\"");
		return success();
	}

	public Event deleteCalculatedField(RequestContext context) throws Exception {
		String calcFields = context.getRequestParameters().get("fieldsToDelete");
		DomainDesignerData designerData = getDesignerData(context);

		JSONArray array = new JSONArray(calcFields);

		for (int i = 0; i < array.length(); i++) {
			MetaItem field = CalculatedFieldImpl.findMetaItemByExpressionId((String) array.get(i), designerData.getSelectedData(), true);

			// The field is removed first so the size check below sees the remaining items. An
			// emptied level is then detached from its parent and dropped from the entity map.
			field.getParentLevel().getItems().remove(field);

			if (field.getParentLevel().getItems().size() == 0) {
				MetaLevel parentLevel = field.getParentLevel().getParentLevel();
				if (parentLevel != null) {
					parentLevel.getSubLevels().remove(field.getParentLevel());
				}

				designerData.getSelectedData().removeEntityFromMap(field.getParentLevel());
			}

			designerData.getSelectedData().removeEntityFromMap(field);
		}
		context.getRequestScope().put("ajaxResponseModel", "\"success\"");

		this.updateCalcFieldsJoinTreeDataProvider(context);

		return success();
	}

	public Event validateDeletedTablesForCalcFields(RequestContext context) throws Exception {
		DomainDesignerData designerData = getDesignerData(context);

		List<String> deletedTablesIds = JSONUtil.jsonToList(context.getRequestParameters().get("deletedTablesIds"));
		String isRealTables = context.getRequestParameters().get("isRealTables");

		List<MetaLevel> selectedLevels = new ArrayList<MetaLevel>();

		if (Boolean.parseBoolean(isRealTables)) {

			// If no real tables are selected, nothing can depend on them.
			if (designerData.getSelectedRealMetaData().getRootLevel().getSubLevels().size() == 0) {
				context.getRequestScope().put("ajaxResponseModel", "\"success\"");
				return success();
			}

			selectedLevels = DomainDesignerServiceImpl.getSelectedLevelsFromRealData(deletedTablesIds, designerData.getSelectedRealMetaData(),
					designerData.getSelectedData());
		} else
			for (String id : deletedTablesIds) {
				MetaLevel metaLevel = (MetaLevel) designerData.getSelectedData().getEntityById(id);
				if (metaLevel != null)
					selectedLevels.add(metaLevel);
			}

		List<CalculatedField> calcFields = new ArrayList<CalculatedField>();
		Map<String, String> idToEvalId = null;
		for (MetaEntity entity : designerData.getSelectedData().getEntityMap().values()) {
			if (entity instanceof CalculatedField) {
				CalculatedField calcField = (CalculatedField) entity;

				// The evaluator is initialised only for the first calculated field. Its
				// id-to-evaluation-id map is then shared with the rest, so it is built once per
				// request.
				if (idToEvalId == null) {
					calcField.initEvaluator(domainSchema.getExpressionEvaluator(), designerData.getJoinedData());
					idToEvalId = calcField.getIdToEvalIdMap();
				} else
					calcField.setIdToEvalIdMap(idToEvalId);

				calcField.findUsedFields(designerData.getSelectedData());
				calcFields.add(calcField);
			}
		}
		List usedCalcFields = new ArrayList();
		for (CalculatedField calcField : calcFields) {
			boolean found = false;
			// A field counts as affected as soon as one of its used items lies in any deleted
			// level; both loops stop at the first hit.
			for (MetaItem usedItem : calcField.getUsedFields()) {
				for (MetaLevel level : selectedLevels)
					if (level.getItems().contains(usedItem)) {
						usedCalcFields.add(calcField);
						found = true;
						break;
					}
				if (found)
					break;
			}
		}

		// calcFields keeps only fields that use a deleted table. Fields that depend on those
		// fields are added below.
		calcFields.retainAll(usedCalcFields);

		Set<String> involvedFieldsIds = new HashSet<String>();
		Set<String> involvedFieldsExpressionIds = new HashSet<String>();

		for (CalculatedField calcField : calcFields) {
			involvedFieldsIds.add(calcField.getId());
			involvedFieldsExpressionIds.add(calcField.getExpressionId());

			for (CalculatedField involvedField : calcField.getInvolvedFields(designerData.getSelectedData())) {
				involvedFieldsIds.add(involvedField.getId());
				involvedFieldsExpressionIds.add(involvedField.getExpressionId());
			}
		}

		JSONObject result = new JSONObject();
		result.put("involvedFieldsIds", new JSONArray(involvedFieldsIds));
		result.put("involvedFieldsExpressionIds", new JSONArray(involvedFieldsExpressionIds));

		context.getRequestScope().put("ajaxResponseModel", (involvedFieldsExpressionIds.size() > 0) ? result.toString() : "\"success\"");
		return success();
	}

	public Event validateUnjoinedTableForCalcFields(RequestContext context) throws Exception {
		DomainDesignerData designerData = getDesignerData(context);

		String unjoinedTableItemId = context.getRequestParameters().get("unjoinedTableItemId");

		// When several top-level levels share the itemId, the last one wins. If none matches,
		// unjoinedTable stays null and no field is reported.
		MetaLevel unjoinedTable = null;
		for (MetaLevel level : designerData.getSelectedData().getRootLevel().getSubLevels()) {
			if (unjoinedTableItemId.equals(level.getPropertyString("itemId"))) {
				unjoinedTable = level;
			}
		}

		List<CalculatedField> calcFields = new ArrayList<CalculatedField>();
		Map<String, String> idToEvalId = null;
		for (MetaEntity entity : designerData.getSelectedData().getEntityMap().values()) {
			if (entity instanceof CalculatedField) {
				CalculatedField calcField = (CalculatedField) entity;

				// Only fields with an islandId, i.e. cross-table fields, can be broken by
				// unjoining a table.
				if (calcField.getProperty("islandId") == null)
					continue;

				if (idToEvalId == null) {
					calcField.initEvaluator(domainSchema.getExpressionEvaluator(), designerData.getJoinedData());
					idToEvalId = calcField.getIdToEvalIdMap();
				} else
					calcField.setIdToEvalIdMap(idToEvalId);

				calcField.findUsedFields(designerData.getSelectedData());

				for (MetaItem item : calcField.getUsedFields()) {
					// A field that uses several items of the table is added once per item; the
					// sets below remove the duplicates.
					if (item.getParentLevel().equals(unjoinedTable))
						calcFields.add(calcField);
				}
			}
		}

		Set<String> involvedFieldsIds = new HashSet<String>();
		Set<String> involvedFieldsExpressionIds = new HashSet<String>();

		for (CalculatedField calcField : calcFields) {
			involvedFieldsIds.add(calcField.getId());
			involvedFieldsExpressionIds.add(calcField.getExpressionId());

			for (CalculatedField involvedField : calcField.getInvolvedFields(designerData.getSelectedData())) {
				involvedFieldsIds.add(involvedField.getId());
				involvedFieldsExpressionIds.add(involvedField.getExpressionId());
			}
		}

		JSONObject result = new JSONObject();
		result.put("involvedFieldsIds", new JSONArray(involvedFieldsIds));
		result.put("involvedFieldsExpressionIds", new JSONArray(involvedFieldsExpressionIds));

		context.getRequestScope().put("ajaxResponseModel", (involvedFieldsExpressionIds.size() > 0) ? result.toString() : "\"success\"");
		return success();
	}

	private List<CalculatedField> replaceCalcFieldIdInInvolvedFieldsExpressions(String oldName, String newName, MetaDataImpl metaData) throws Exception {
		List<CalculatedField> involvedFields = new ArrayList<CalculatedField>();
		for (MetaEntity entity : metaData.getEntityMap().values()) {
			// Plain substring matching: every occurrence of oldName in any expression is replaced,
			// not only whole identifiers.
			if (entity instanceof CalculatedField && ((CalculatedField) entity).getExpressionString().contains(oldName)) {
				((CalculatedField) entity).setExpression(((CalculatedField) entity).getExpressionString().replace(oldName, newName));
				involvedFields.add((CalculatedField) entity);
			}
		}
		return involvedFields;
	}

	/**
	 * For each renamed alias (old to new), rewrites in every calculated field the expression ids
	 * of used fields from that level to newAlias.itemId. Returns field id to rewritten expression;
	 * the last rewrite for a field is the one kept.
	 */
	private Map<String, String> updateCalcFieldsExpressions(Map<String, String> aliasChangesMap, MetaDataImpl selectedData) throws Exception {
		List<CalculatedField> calcFields = new ArrayList<CalculatedField>();
		Map<String, String> idToEvalId = null;
		for (MetaEntity entity : selectedData.getEntityMap().values()) {
			if (entity instanceof CalculatedField) {
				CalculatedField calcField = (CalculatedField) entity;

				if (idToEvalId == null) {
					calcField.initEvaluator(domainSchema.getExpressionEvaluator(), selectedData);
					idToEvalId = calcField.getIdToEvalIdMap();
				} else
					calcField.setIdToEvalIdMap(idToEvalId);

				calcField.findUsedFields(selectedData);
				calcFields.add(calcField);
			}
		}

		Map<String, String> changesExpressions = new HashMap<String, String>();

		for (Map.Entry<String, String> entry : aliasChangesMap.entrySet()) {
			String oldName = entry.getKey();
			String newName = entry.getValue();

			for (MetaLevel level : selectedData.getRootLevel().getSubLevels()) {
				String levelItemId = level.getPropertyString("itemId");

				// Only top-level levels (direct children of the root) are matched against the old
				// alias.
				if (levelItemId.equals(oldName)) {
					for (CalculatedField calcField : calcFields) {
						List<MetaItem> renamedFields = new ArrayList<MetaItem>();
						for (MetaItem usedField : calcField.getUsedFields()) {
							if (level.equals(usedField.getParentLevel())) {
								renamedFields.add(usedField);
							}
						}
						for (MetaItem renamedField : renamedFields) {
							String oldExpressionId = CalculatedFieldImpl.getExpressionId(renamedField);
							String itemId = renamedField.getPropertyString("itemId");

							changesExpressions.put(calcField.getId(), calcField.replaceExpressionIdOfUsedField(oldExpressionId, newName + "." + itemId));
						}
					}
				}
			}
		}

		return changesExpressions;
	}

	private void updateCalcFieldsJoinTreeDataProvider(RequestContext context) throws Exception {
		DomainDesignerData designerData = getDesignerData(context);
		Map session = context.getExternalContext().getSessionMap().asMap();

		// The island map is taken from the current joined data before it is replaced, and the same
		// map then feeds both the island and the resource id updates.
		Map tablesToIslandsMap = createTablesToIslandsMap(designerData.getJoinedData());
		designerData.setJoinedData(buildJoinView(designerData, tablesToIslandsMap));
		updateIslandsId(designerData, tablesToIslandsMap);
		updateResourceIds(designerData, tablesToIslandsMap);
		// Stored under its own session key so that it stays apart from the main
		// joinTreeDataProvider set in processCalcFields.
		session.put("joinTreeDataProviderForCalcFields", new MetaDataTreeDataProvider(designerData.getJoinedData(), null, null, null));
	}

	public Event prepareCalcFields(RequestContext context) throws Exception {
		context.getExternalContext().getSessionMap().asMap();
		DomainDesignerData designerData = getDesignerData(context);

		Map selectedDatasources = designerData.getSelectedDatasources();

		PresentationDataSource ds = null;
		// Only the last datasource in iteration order is passed on; it is null when none is
		// selected.
		for (Object key : selectedDatasources.keySet()) {
			String id = (String) key;
			ds = (PresentationDataSource) designerData.getSelectedDatasources().get(id); // presentationDatasource
		}

		Map<String, String> tablesUsedForRules = domainDesignerService.getTablesUsedForRulesByItemId(designerData.getRules(), designerData.getJoinedData());

		context.getFlowScope().put("tablesUsedForRulesByItemId", createTablesUsedForRulesByItemIdJson(ds, tablesUsedForRules));

		Map<String, String> fieldsUsedForRules = domainDesignerService.getFieldsUsedForRules(designerData.getRules(), designerData.getJoinedData());

		context.getFlowScope().put("fieldsUsedForRulesByItemId", createFieldsUsedForRulesByItemIdJson(ds, fieldsUsedForRules));

		updateCalcFieldsJoinTreeDataProvider(context);

		return success();
	}

	public Event processCalcFields(RequestContext context) throws Exception {
		// check if manually error in previous action was handled
		if (isHandlingException(context)) {
			return error();
		}

		Map session = context.getExternalContext().getSessionMap().asMap();
		DomainDesignerData designerData = getDesignerData(context);

		// Pending edits are applied first so that the selected tree and the join view built below
		// include them.
		processUnsavedChanges(context);

		session.put("selectedTreeDataProvider", new MetaDataTreeDataProvider(designerData.getSelectedData(), null));
		Map tablesToIslandsMap = createTablesToIslandsMap(designerData.getJoinedData());
		designerData.setJoinedData(buildJoinView(designerData, tablesToIslandsMap));
		updateIslandsId(designerData, tablesToIslandsMap);
		session.put("joinTreeDataProvider", new MetaDataTreeDataProvider(designerData.getJoinedData(), null, createJoinMetaEntityFilter(designerData), null));

		setJoinTreeModel(context, designerData);

		cleanUpRules(designerData);
		return success();
	}

	private Map jsonToMap(String json) {

		Map map = new HashMap();
		// If parsing fails, an empty map is returned and the caller is not told.
		try {
			JSONObject jsonObject = new JSONObject(json);
			Iterator keyIterator = jsonObject.keys();
			while (keyIterator.hasNext()) {
				String key = (String) keyIterator.next();
				Object val = jsonObject.get(key);

				map.put(key, val);
			}

		} catch (JSONException e) {
			new IllegalAccessException("Incorect json");
		}

		return map;
	}

	@SuppressWarnings("rawtypes")
	private String convertMapToJSONString(Map map) {
		JSONObject json = new JSONObject();
		try {
			for (@SuppressWarnings("unchecked") Iterator keyIterator = map.keySet().iterator(); keyIterator.hasNext();) {
				// Keys must be Strings; any other key type throws ClassCastException, which the
				// JSONException handler does not catch.
				String id = (String) keyIterator.next();
				json.put(id, map.get(id));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return json.toString();
	}

}
