package com.brirenex.ji.semantic.action;

import com.brirenex.commons.dataset.expr.ObjectTypeMapper;
import com.brirenex.commons.semantic.PresentationDataSource;
import com.brirenex.commons.semantic.SchemaHolder;
import com.brirenex.commons.semantic.impl.SchemaImpl;
import com.brirenex.commons.semantic.metaapi.MetaEntity;
import com.brirenex.commons.semantic.rule.PresentationRule;
import com.brirenex.commons.util.QueryExecutionTooManyRowsException;
import com.brirenex.jasperserver.api.common.domain.ExecutionContext;
import com.brirenex.jasperserver.api.engine.common.service.EngineService;
import com.brirenex.jasperserver.api.engine.common.service.SecurityContextProvider;
import com.brirenex.jasperserver.api.engine.jasperreports.service.impl.EngineServiceImpl;
import com.brirenex.jasperserver.api.metadata.common.domain.Resource;
import com.brirenex.jasperserver.api.metadata.common.domain.ResourceReference;
import com.brirenex.jasperserver.api.metadata.user.service.TenantService;
import com.brirenex.jasperserver.war.common.ConfigurationBean;
import com.brirenex.jasperserver.war.common.JasperServerUtil;
import com.brirenex.ji.semantic.domaindesigner.DomainDesignerConstants;
import com.brirenex.ji.semantic.domaindesigner.DomainDesignerService;
import com.brirenex.ji.semantic.domaindesigner.DomainSchema;
import com.brirenex.ji.semantic.domaindesigner.DomainSchemaBuilder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import org.json.JSONArray;
import org.json.JSONObject;
import org.springframework.beans.factory.BeanFactory;
import org.springframework.beans.factory.BeanFactoryAware;
import org.springframework.webflow.execution.Event;
import org.springframework.webflow.execution.RequestContext;

/**
 * Web Flow action for the domain designer steps. Each prepare method reads the designer data and
 * publishes JSON strings into flow scope for the next view.
 */
public class DomainDesignerAction extends BaseSemanticLayerAction 
	implements BeanFactoryAware, DomainDesignerConstants {

	private ExecutionContext exContext;
	private EngineService adhocEngine;
	private TenantService tenantService;
	private DomainSchema domainSchema;

	private ObjectTypeMapper objectTypeMapper;
	private DomainDesignerService domainDesignerService;
 	private SecurityContextProvider securityContextProvider;
	private ConfigurationBean configuration;

	/**
	 * Event handler to retrieve the available values of an item,
	 * filtered by limit type and search word, as a JSON list in the request scope.
	 */
	public Event getAvailableValues(RequestContext context) throws Exception {
		context.getExternalContext().getSessionMap().asMap();
		String itemId = context.getRequestParameters().get("itemId");
		String limitType = context.getRequestParameters().get("limitType");
		String searchWord = context.getRequestParameters().get("searchWord");

		SchemaHolder schemaHolder = getSchemaHolder(context);
		DomainDesignerData designerData = getDesignerData(context);

		DomainSchemaBuilder domainSchemaBuilder = domainSchema.getBuilder(schemaHolder, designerData);
		// adhocEngine must be an EngineServiceImpl or this cast throws.
		SchemaImpl schema = domainSchemaBuilder.createSchema(false, 
				((EngineServiceImpl)adhocEngine).getDataSourceServiceFactories());

		@SuppressWarnings("unchecked")
		Map<String, MetaEntity> entityMap = designerData.getJoinedData().getEntityMap(); 
		// An unknown itemId gives a null entity, and then the datasource map stays empty.
		MetaEntity entity = entityMap.get(itemId);
 
		// set datasource
		Map<String, ResourceReference> dsMap = getDatasourceMap(entity, designerData);
		schema.setDatasources(dsMap);

		String response;

		try {
			response = JSONUtil.listToJson(domainDesignerService.getAvailableValues(schema, entity, limitType, searchWord));
		} catch (QueryExecutionTooManyRowsException e) {
			// The client gets a bare JSON string here instead of a list, so it must check for this
			// marker before reading values.
			response = "\"INFO:TOO_MANY_ROWS\"";
		}

		context.getRequestScope().put("ajaxResponseModel", response);

		return success();
	}

	private Map<String, ResourceReference> getDatasourceMap(
			MetaEntity entity, DomainDesignerData designerData) {
		Map<String, ResourceReference> dsMap = new HashMap<String, ResourceReference>();
		if(entity != null){
			String dsId = "";
			dsId = (String) entity.getProperties().get("datasourceId");
			// Falls back only to the direct parent level, never further up.
			if(dsId == null || dsId.length() == 0){
				MetaEntity parent = entity.getParentLevel();
				if(parent != null){
					dsId = (String) parent.getProperties().get("datasourceId");
				}
			}
			// If no selected datasource has this id, nothing is added and the schema gets an empty
			// datasource map.
			PresentationDataSource pds = (PresentationDataSource)designerData.getSelectedDatasources().get(dsId);
			if(pds != null){
				dsMap.put(dsId, new ResourceReference((Resource)designerData.getCachedDatasources().get(pds.getUri())));
			}
		}
		return dsMap;
	}

	// remove all rules that refer entity Item no longer used
	// if data island is not removed, keep the rule
	private void cleanUpRules(DomainDesignerData designerData){
		Map<String, MetaEntity> entityMap = designerData.getJoinedData().getEntityMap();
		MetaEntity rootLevel = designerData.getJoinedData().getRootLevel();
		List<PresentationRule> rules = designerData.getRules();
		List<PresentationRule> usedRules = new ArrayList<PresentationRule>();
		List<PresentationRule> result = new ArrayList<PresentationRule>();
		
		if(rules != null){
			for(PresentationRule rule : rules){
				String fieldId = rule.getFieldId();
				String ruleType = rule.getRuleType();
				List vs = rule.getValues();
				// A field rule compares two items, so it is dropped at once if its value item is
				// gone, before its own field is checked.
				if(ruleType.equals("field")){
					String valueFieldId = (vs == null || vs.isEmpty()) ? null : (String)vs.get(0);
					if(!entityMap.containsKey(valueFieldId)){
						continue;
					}
				}
				
				// Any rule whose own field no longer exists is dropped here.
				if(entityMap.containsKey(fieldId)){
					usedRules.add(rule);
				}
			}
		}
		
		for(PresentationRule rule : usedRules){
			if(rule.getRuleType().equals("field")){	
				List vs = rule.getValues();
				String fieldId = rule.getFieldId();
				// Both ids exist here, because the first pass kept only field rules whose value
				// item is in the map.
				String valueFieldId = ((vs == null) || vs.isEmpty()) ? "" : (String)vs.get(0);
				MetaEntity field = entityMap.get(fieldId);
				MetaEntity valueField = entityMap.get(valueFieldId);
				
				MetaEntity fieldParentLevel = field.getParentLevel();
				MetaEntity valueFieldParentLevel = valueField.getParentLevel();
				boolean isSamePerent = (fieldParentLevel == valueFieldParentLevel);
				// Different parents still count as the same data island when they share a
				// grandparent. Sets sitting directly under the root level never do.
				boolean isSameDataIsland = ((fieldParentLevel.getParentLevel() == valueFieldParentLevel.getParentLevel()) 
											&& (fieldParentLevel.getParentLevel() != rootLevel));
				if(isSamePerent || isSameDataIsland){
					result.add(rule);
				}
			}
			else {
				result.add(rule);
			}
			
		}

		// Replaces the rule list rather than editing it, keeping the surviving rules in their
		// original order.
		designerData.setRules(result);
	}
	
	/**
	 * Puts the tables used by rules, the organization id and the public folder uri
	 * into the flow scope for the table editing step.
	 */
	public Event prepareTables(RequestContext context) throws Exception {
		context.getExternalContext().getSessionMap().asMap();
		DomainDesignerData designerData = getDesignerData(context);
		
		Map selectedDatasources = designerData.getSelectedDatasources();
		PresentationDataSource ds = null;
		// Leaves ds as the last datasource in the map's iteration order. With one selected
		// datasource this is that datasource; with none, ds stays null and the JSON helpers return
		// "{}".
		for (Object key : selectedDatasources.keySet()) {
			String id = (String) key; 
			ds = (PresentationDataSource) designerData.getSelectedDatasources().get(id);
		}
		Map<String, String> tablesUsedForRules = domainDesignerService.getTablesUsedForRulesByItemId(
				designerData.getRules(), designerData.getJoinedData());
		
		// key each used table by its table name instead of its itemId
		// this works for single data source only
		Map<String, String> tablesUsedForRulesWithResetedItemId = new HashMap<String, String>();
		// Rekeys each entry by table name. Two items on the same table collapse into one entry,
		// e.g. {"i1":"ORDERS","i2":"ORDERS"} becomes {"ORDERS":"ORDERS"}.
		for (Map.Entry<String, String> entry : tablesUsedForRules.entrySet()) {
			tablesUsedForRulesWithResetedItemId.put(entry.getValue(), entry.getValue());
		}		

		String tablesUsedForRulesJson = createTablesUsedForRulesByItemIdJson(ds, tablesUsedForRulesWithResetedItemId);
		context.getFlowScope().put("tablesUsedForRulesByItemId", tablesUsedForRulesJson);
		// Needs a logged-in context user, or this throws.
		context.getFlowScope().put("organizationId", securityContextProvider.getContextUser().getTenantId());
		context.getFlowScope().put("publicFolderUri", configuration.getPublicFolderUri());
		
		return success();
	}
	
	/**
	 * Puts the tables, joined tables and fields used by rules and the current joins
	 * into the flow scope for the joins step.
	 */
	public Event prepareJoins(RequestContext context) throws Exception {
		context.getExternalContext().getSessionMap().asMap();
		DomainDesignerData designerData = getDesignerData(context);

		Map selectedDatasources = designerData.getSelectedDatasources();
		PresentationDataSource ds = null;
		for (Object key : selectedDatasources.keySet()) {
			String id = (String) key; 
			ds = (PresentationDataSource) designerData.getSelectedDatasources().get(id);
		}
		
		Map<String, String> tablesUsedForRules = domainDesignerService.getTablesUsedForRulesByItemId(
				designerData.getRules(), designerData.getJoinedData());

		context.getFlowScope().put("tablesUsedForRulesByItemId",
				createTablesUsedForRulesByItemIdJson(ds, tablesUsedForRules));
		
		// joins used by rules
		List<String[]> joinedTablesUsedForRules = domainDesignerService.getJoinedTablesUsedForRulesByItemId(
				designerData.getRules(), designerData.getJoinedData());

		context.getFlowScope().put("joinedTablesUsedForRulesByItemId",
				createJoinedTablesUsedForRulesByItemIdJson(ds, joinedTablesUsedForRules));
		
		// fields used by rules
		Map<String, String> fieldsUsedForRules = domainDesignerService.getFieldsUsedForRules(
				designerData.getRules(), designerData.getJoinedData());
		
		context.getFlowScope().put("fieldsUsedForRulesByItemId",
				createFieldsUsedForRulesByItemIdJson(ds, fieldsUsedForRules));
		
		// current joins
		String joinsJson = createJoinsJSON(designerData);
		context.getFlowScope().put("joinsJSON", joinsJson);
		
		return success();
	}

	/**
	 * Puts the tables used by rules into the flow scope for the design step.
	 */
	public Event prepareDesign(RequestContext context) throws Exception {
		context.getExternalContext().getSessionMap().asMap();
		DomainDesignerData designerData = getDesignerData(context);

		Map selectedDatasources = designerData.getSelectedDatasources();
		PresentationDataSource ds = null;
		for (Object key : selectedDatasources.keySet()) {
			String id = (String) key; 
			ds = (PresentationDataSource) designerData.getSelectedDatasources().get(id);
		}
		Map<String, String> tablesUsedForRules = domainDesignerService.getTablesUsedForRulesByItemId(
				designerData.getRules(), designerData.getJoinedData());

		String tablesUsedForRulesJson = createTablesUsedForRulesByItemIdJson(ds, tablesUsedForRules);
		context.getFlowScope().put("tablesUsedForRulesByItemId", tablesUsedForRulesJson);
		return success();
	}
	
	/**
	 * create json string contains table name and item id
	 */
	private String createTablesUsedForRulesByItemIdJson(PresentationDataSource ds, Map<String, String> tablesUsedForRules) throws Exception{
		JSONObject dsJson = new JSONObject();
		
		// JSONObject rejects null keys, so the null entry is dropped first. This changes the
		// caller's map, not a copy.
		if (tablesUsedForRules.containsKey(null)) {
			tablesUsedForRules.remove(null);
		}

		// With no datasource or no tables the result is "{}".
		if(ds != null && tablesUsedForRules.size() > 0) {
			JSONObject tablesByItemIdJson = new JSONObject();
			for (Entry<String, String> table : tablesUsedForRules.entrySet()) {
				String itemId = table.getKey();
				String tableName = table.getValue();
				JSONObject tableJson = new JSONObject();
				if(itemId != null){
					tableJson.put("itemId", itemId);
					tableJson.put("table", tableName);
					tablesByItemIdJson.put(itemId, tableJson);				
				}
			}	
			// Output shape: {"dsId":{"item1":{"itemId":"item1","table":"T1"}}}.
			dsJson.put(ds.getId(), tablesByItemIdJson);
		}
		return dsJson.toString();		
	}
	
	/**
	 * create json string of map by itemId
	 * to define fields participating in rules
	 */
	private String createFieldsUsedForRulesByItemIdJson(PresentationDataSource ds, Map<String, String> tablesUsedForRules) throws Exception{
		JSONObject dsJson = new JSONObject();
		if(ds == null) return dsJson.toString();

		String propName = "tableItemId";

		JSONObject tablesByItemIdJson = new JSONObject();
		for (Entry<String, String> table : tablesUsedForRules.entrySet()) {
			String itemId = table.getKey();
			String tableItemId = table.getValue();
			JSONObject tableJson = new JSONObject();
			tableJson.put("itemId", itemId);
			tableJson.put(propName, tableItemId);
			tablesByItemIdJson.put(itemId, tableJson);
		}
		// Output shape: {"dsId":{"item1":{"itemId":"item1","tableItemId":"t1"}}}. Unlike the
		// tables method, null keys are not removed first.
		dsJson.put(ds.getId(), tablesByItemIdJson);

		return dsJson.toString();
	}
	
	/**
	 * create json string of item ids grouped by table name
	 */
	private String createTablesUsedForRulesByTableNameJson(PresentationDataSource ds, Map<String, String> tablesUsedForRules) throws Exception{
		JSONObject dsJson = new JSONObject();
		if(ds == null) return dsJson.toString();

		JSONObject tablesByTableNameJson = new JSONObject();
		for (Entry<String, String> table : tablesUsedForRules.entrySet()) {
			String itemId = table.getKey();
			String tableName = table.getValue();
			JSONArray array;
			if(tablesByTableNameJson.has(tableName)){
				array = (JSONArray)tablesByTableNameJson.getJSONArray(tableName);
			} else {
				array = new JSONArray();
			}
			array.put(itemId);
			tablesByTableNameJson.put(tableName, array);
		}
		dsJson.put(ds.getId(), tablesByTableNameJson);

		return dsJson.toString();
	}
	
	/**
	 * create json string for joins used for rules
	 */
	private String createJoinedTablesUsedForRulesByItemIdJson(PresentationDataSource ds, List<String[]> joinedTablesUsedForRules)
			throws Exception{
		JSONObject dsJson = new JSONObject();
		if(ds == null) return dsJson.toString();
		
		JSONArray joinedTablesByItemIdJson = new JSONArray();
		// Each array must have at least two elements; only the first two are written.
		for (String[] joinedTables : joinedTablesUsedForRules) {
			JSONArray joinedTablesJson = new JSONArray();
			joinedTablesJson.put(joinedTables[0]);
			joinedTablesJson.put(joinedTables[1]);
			joinedTablesByItemIdJson.put(joinedTablesJson);
		}
		dsJson.put(ds.getId(), joinedTablesByItemIdJson);
		return dsJson.toString();
	}

	
	public void setAdhocEngine(EngineService adhocEngine) {
		this.adhocEngine = adhocEngine;
	}

	public void setObjectTypeMapper(ObjectTypeMapper objectTypeMapper) {
		this.objectTypeMapper = objectTypeMapper;
	}

	public void setDomainDesignerService(DomainDesignerService domainDesignerService) {
		this.domainDesignerService = domainDesignerService;
	}

	private BeanFactory beanFactory;
	public BeanFactory getBeanFactory() {
		return beanFactory;
	}

	public void setBeanFactory(BeanFactory beanFactory) {
		this.beanFactory = beanFactory;
	}

	public SecurityContextProvider getSecurityContextProvider() {
		return securityContextProvider;
	}

	public void setSecurityContextProvider(SecurityContextProvider securityContextProvider) {
		this.securityContextProvider = securityContextProvider;
	}



	public ConfigurationBean getConfiguration() {
		return configuration;
	}

	public void setConfiguration(ConfigurationBean configuration) {
		this.configuration = configuration;
	}

	/**
	 * Fields and methods have separate namespaces in Java, so this method and the exContext field
	 * coexist.
	 */
	private ExecutionContext exContext (RequestContext rContext){
		return JasperServerUtil.getExecutionContext(rContext);
	}

	public void setTenantService(TenantService tenantService) {
		this.tenantService = tenantService;
	}

}
