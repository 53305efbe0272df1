/*
 * Implements domain designer lookups over semantic metadata. getAvailableValues builds a temporary
 * item for an entity, lets the schema resolve a value dataset, applies governing limits from
 * slConfig and reads the first column into a list, closing the iterator and the schema's
 * datasource services whether or not it succeeds. The three rule methods resolve rule field ids
 * through the metadata entity map: getFields gathers the fields used by rules, which the table and
 * field maps then key by itemId, while the join method collects distinct table pairs linked by
 * "field" rules. Static helpers match selected levels by table name and build an empty metadata
 * tree.
 */
package com.brirenex.ji.semantic.domaindesigner;

import com.brirenex.commons.dataset.DataSetIterator;
import com.brirenex.commons.semantic.ConfigurationObject;
import com.brirenex.commons.semantic.Item;
import com.brirenex.commons.semantic.datasource.SemanticLayerFactory;
import com.brirenex.commons.semantic.dsimpl.AbstractSemanticLayerDataSet;
import com.brirenex.commons.semantic.impl.ItemImpl;
import com.brirenex.commons.semantic.impl.SchemaImpl;
import com.brirenex.commons.semantic.metaapi.MetaData;
import com.brirenex.commons.semantic.metaapi.MetaEntity;
import com.brirenex.commons.semantic.metaapi.MetaLevel;
import com.brirenex.commons.semantic.metaapi.impl.MetaDataImpl;
import com.brirenex.commons.semantic.metaapi.impl.MetaLevelImpl;
import com.brirenex.commons.semantic.rule.PresentationRule;
import com.brirenex.commons.semantic.util.GoverningUtil;
import com.brirenex.commons.util.QueryExecutionTooManyRowsException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Domain Designer service implementation.
 *
 */
public class DomainDesignerServiceImpl implements DomainDesignerService {
	private SemanticLayerFactory semanticLayerFactory;
	private DomainDesignerDataSetFactory domainDesignerDataSetFactory;
	/**
	 * Supplies the execution time, result row and available value limits read by
	 * getAvailableValues, so it must be set before that call.
	 */
	private ConfigurationObject slConfig;

	public void setSemanticLayerFactory(SemanticLayerFactory factory) {
		semanticLayerFactory = factory;
	}

	public void setDomainDesignerDataSetFactory(
			DomainDesignerDataSetFactory factory) {
		domainDesignerDataSetFactory = factory;
	}
	
	public void setSlConfig(ConfigurationObject slConfig) {
		this.slConfig = slConfig;
	}

	@Override
	public List<String> getAvailableValues(SchemaImpl schema, MetaEntity entity, String limitType, String searchWord) throws Exception {
		DataSetIterator vi = null;
		List<String> values = new ArrayList<String>();
		try {
			Item item = new ItemImpl();
			String id = entity.getPropertyString("itemId");
			// A synthetic item id is derived from the entity id, for example "amount" becomes
			// "amount_unique_filter_item".
			item.setId(id + "_unique_filter_item");
			item.setLabel(item.getId());
			String resourceId = entity.getParentLevel().getPropertyString("itemId");
			// The resource id is qualified by the grandparent's itemId when there is one:
			// grandparent "ds", parent "orders", entity "amount" gives "ds.orders.amount".
			if(entity.getParentLevel().getParentLevel() != null && entity.getParentLevel().getParentLevel().getPropertyString("itemId") != null)
				resourceId = entity.getParentLevel().getParentLevel().getPropertyString("itemId") + "." + resourceId;
			item.setResourceId(resourceId + "." + id);
			List<Item> items = new ArrayList<Item>();
			items.add(item);
			// Replaces the caller's schema items with this single item, so the passed schema is
			// changed by the call.
			schema.setItems(items);
			AbstractSemanticLayerDataSet valueds = schema.resolveValueDataSet(item.getId(), limitType, searchWord);
			// The resolved dataset is reassigned because resolveReferences returns the dataset to
			// use.
			valueds = valueds.resolveReferences();
			Map parameterValues = new LinkedHashMap();
			parameterValues.put("maxQueryExecutionTimeSec",  GoverningUtil.createGoverningParameter("maxQueryExecutionTimeSec", new Integer(slConfig.getMaxExecutionTimeSec())));	
			parameterValues.put("maxResultSetRows",  GoverningUtil.createGoverningParameter("maxResultSetRows", new Integer(slConfig.getMaxResultSetRows())));
			valueds.setParameterValues(parameterValues);
			vi = valueds.getIterator();
			// The check runs after each add, so with a maximum of 100 exactly 100 values are
			// returned and the 101st row throws.
			while (vi.next()) {
				// Only column 0 is read and it must hold String values, or the cast fails.
				values.add((String) vi.getObject(0));
				if(values.size() > slConfig.getMaxAvailableValues())
					throw new QueryExecutionTooManyRowsException(values.size());
			}
			return values;
		} finally {
			if (vi != null) {
				vi.close();
			}
			if (schema != null) {
				schema.closeDataSourceServices();
			}
		}
	}

	@Override
	public Map<String, String> getTablesUsedForRulesByItemId(List<PresentationRule> ruleList, MetaDataImpl metaData) throws Exception {
		Map<String, String> tableMap = new HashMap<String, String>();
		
		// A null rule list, metadata or entity map yields an empty map rather than an error.
		if(ruleList != null && metaData != null && metaData.getEntityMap() != null){
			Set<MetaEntity> rulesFields = getFields(ruleList, metaData);
			for (MetaEntity field : rulesFields) {
				MetaEntity table = (MetaEntity)field.getParentLevel();
				String itemId = (String)table.getProperty("itemId");
				String tableName = (String)table.getProperty("table");
				// Several fields from one table collapse into a single entry keyed by the table's
				// itemId.
				tableMap.put(itemId, tableName);
			}
			
			return tableMap;
		} else {
			return tableMap;
		}
	}
	
	@Override
	public Map<String, String> getFieldsUsedForRules(List<PresentationRule> ruleList, MetaDataImpl metaData) throws Exception {
		Map<String, String> tableMap = new HashMap<String, String>();
		
		if(ruleList != null && metaData != null && metaData.getEntityMap() != null){
			Set<MetaEntity> rulesFields = getFields(ruleList, metaData);
			for (MetaEntity field : rulesFields) {
				MetaEntity table = (MetaEntity)field.getParentLevel();
				String itemId = (String)field.getProperty("itemId");
				String tableItemId = (String)table.getProperty("itemId");
				// Maps each field itemId to its table itemId; a field used by several rules
				// appears once.
				tableMap.put(itemId, tableItemId);
			}
			
			return tableMap;
		} else {
			return tableMap;
		}
	}
	
	/**
	 * Collects each rule's own field and, for "field" rules, also the field named by the rule's
	 * first value; the set drops repeats.
	 */
	private Set<MetaEntity> getFields(List<PresentationRule> ruleList, MetaDataImpl metaData) {
		Map<String, MetaEntity> entityMap = metaData.getEntityMap();
		
		Set<MetaEntity> rulesFields = new HashSet<MetaEntity>();
		for (PresentationRule rule : ruleList) {
			String id = rule.getFieldId();
			MetaEntity field = entityMap.get(id);
			rulesFields.add(field);
			// The rule type must be non-null, since equals is called on it.
			if (rule.getRuleType().equals("field")) {
				id = (String)rule.getValues().get(0);
				field = entityMap.get(id);
				rulesFields.add(field);
			}
		}
		
		return rulesFields;
	}
	
	@Override
	public List<String[]> getJoinedTablesUsedForRulesByItemId(List<PresentationRule> ruleList,MetaDataImpl metaData) throws Exception {
		List<String[]> joinedTablesList = new ArrayList<String[]>();
		
		if(ruleList != null && metaData != null && metaData.getEntityMap() != null){
			Map<String, MetaEntity> entityMap = metaData.getEntityMap();
			
			for (PresentationRule rule : ruleList) {
				// Only "field" rules relate two fields, so other rule types never produce a join
				// pair.
				if (rule.getRuleType().equals("field")) {
					String fieldId = rule.getFieldId();
					String valueFieldId = (String)rule.getValues().get(0);
					
					MetaEntity field = entityMap.get(fieldId);
					MetaEntity valueField = entityMap.get(valueFieldId);
					MetaEntity table = (MetaEntity)field.getParentLevel();
					MetaEntity valueTable = (MetaEntity)valueField.getParentLevel();
					// Tables are compared by reference; two fields of the same table level produce
					// no pair.
					if(table != valueTable){
						String tableItemId = (String)table.getProperty("itemId");
						String valueTableItemId = (String)valueTable.getProperty("itemId");
						// The pair is ordered as rule field table first, value table second, so a
						// reversed pair counts as a different entry.
						String[] joinedTables = {tableItemId, valueTableItemId};
						// arrays must be compared by content, not identity
						if(joinedTablesList.stream().noneMatch(pair -> Arrays.equals(pair, joinedTables)))
							joinedTablesList.add(joinedTables);
					}
				}
			}
			
			return joinedTablesList;
		} else {
			return joinedTablesList;
		}
	}
	
	/**
	 * Method returns selected metadata levels from provided real datasources data.
	 */
	public static List<MetaLevel> getSelectedLevelsFromRealData(List<String> realTablesIds, MetaData realSelectedData, MetaData selectedMetaData){
		List<MetaLevel> selectedLevels = new ArrayList<MetaLevel>();
		for (String id : realTablesIds) {
			MetaEntity entity = realSelectedData.getEntityById(id);
			// Ids not found in the real data are skipped.
			if (entity == null)
				continue;
			String tableName = entity.getPropertyString("table");
			// Every top-level sub-level with the same "table" property is added, so one id can add
			// several levels and repeated ids add repeats.
			for (MetaLevel selectedLevel : selectedMetaData.getRootLevel().getSubLevels()) {
				String selectedTableName = selectedLevel.getPropertyString("table");
				if(tableName.equals(selectedTableName))
					selectedLevels.add(selectedLevel);
			}
		}
		return selectedLevels;
	}
	
	/**
	 * Builds metadata whose root, sub-level, item and relation lists are all empty rather than
	 * null, so callers can add to them directly.
	 */
	public static MetaDataImpl getEmptyMetaData(){
		MetaDataImpl metaData = new MetaDataImpl();
		
		MetaLevelImpl root = new MetaLevelImpl();
		root.setSubLevels(new ArrayList<>());
		root.setItems(new ArrayList<>());
		metaData.setRootLevel(root);
		metaData.setRelations(new ArrayList<>());
		
		return metaData;
	}

}
