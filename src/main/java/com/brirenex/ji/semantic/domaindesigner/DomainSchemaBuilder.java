/*
 * Builds a semantic-layer schema from the domain designer's metadata. It makes one data set per
 * selected level and one joined JDBC data set per data island with relations, and it adds item
 * groups and items from the selected view and from the schema holder's unknown entries.
 * createSchema drives the work: it first gives calculated fields their evaluation ids and
 * used-field lists, then builds the per-level data sets and the groups, then hands the islands to
 * createJoins, which links tables through createJoinedRef. When filters are requested,
 * presentation rules become filter expressions per level and per join, and each join's table rules
 * are removed from a shared list once applied so later joins do not add them again. Field lists
 * come from createFieldList, which shortens qualified ids, adds join aliases and rewrites
 * calculated-field expressions.
 */
package com.brirenex.ji.semantic.domaindesigner;

import com.brirenex.commons.dataset.expr.Expression;
import com.brirenex.commons.dataset.expr.ExpressionEvaluator;
import com.brirenex.commons.dataset.expr.JoinInfo;
import com.brirenex.commons.dataset.expr.Operator;
import com.brirenex.commons.semantic.Item;
import com.brirenex.commons.semantic.ItemGroup;
import com.brirenex.commons.semantic.Schema;
import com.brirenex.commons.semantic.SchemaHolder;
import com.brirenex.commons.semantic.datasource.SemanticLayerFactory;
import com.brirenex.commons.semantic.dsimpl.AbstractSemanticLayerDataSet;
import com.brirenex.commons.semantic.dsimpl.JRQueryDataSet;
import com.brirenex.commons.semantic.dsimpl.JdbcBaseDataSet;
import com.brirenex.commons.semantic.dsimpl.JdbcQueryDataSet;
import com.brirenex.commons.semantic.dsimpl.JdbcTableDataSet;
import com.brirenex.commons.semantic.dsimpl.JoinedDataSetReference;
import com.brirenex.commons.semantic.dsimpl.ResourceVariable;
import com.brirenex.commons.semantic.dsimpl.SemanticLayerField;
import com.brirenex.commons.semantic.dsimpl.memory.MemoryDataSet;
import com.brirenex.commons.semantic.dsimpl.memory.NullDataSet;
import com.brirenex.commons.semantic.impl.ItemGroupImpl;
import com.brirenex.commons.semantic.impl.SchemaImpl;
import com.brirenex.commons.semantic.metaapi.CalculatedField;
import com.brirenex.commons.semantic.metaapi.MetaEntity;
import com.brirenex.commons.semantic.metaapi.MetaItem;
import com.brirenex.commons.semantic.metaapi.MetaLevel;
import com.brirenex.commons.semantic.metaapi.MetaRelation;
import com.brirenex.commons.semantic.metaapi.impl.CalculatedFieldImpl;
import com.brirenex.commons.semantic.metaapi.impl.MetaDataImpl;
import com.brirenex.commons.semantic.metaapi.impl.MetaItemImpl;
import com.brirenex.commons.semantic.metaapi.impl.MetaLevelImpl;
import com.brirenex.commons.semantic.metaapi.impl.MetaRelationImpl;
import com.brirenex.commons.semantic.rule.PresentationRule;
import com.brirenex.commons.semantic.rule.RuleHelper;
import com.brirenex.commons.semantic.rule.expression.ExpressionBuilder;
import com.brirenex.commons.semantic.rule.expression.ExpressionBuilderFactory;
import com.brirenex.jasperserver.api.engine.jasperreports.service.impl.CustomReportDataSourceServiceFactory;
import com.brirenex.jasperserver.api.engine.jasperreports.util.CustomDataSourceDefinition;
import com.brirenex.jasperserver.api.engine.jasperreports.util.DataSourceServiceFactory;
import com.brirenex.jasperserver.api.metadata.common.domain.DataSource;
import com.brirenex.jasperserver.api.metadata.jasperreports.domain.CustomReportDataSource;
import com.brirenex.ji.semantic.action.DomainDesignerData;
import com.brirenex.ji.semantic.service.SemanticDataService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Keeps no per-build state in its fields, so each createSchema call starts from a new schema,
 * while the calculated fields inside domainData are updated in place on every call.
 */
public class DomainSchemaBuilder implements DomainDesignerConstants {

	protected final Log log = LogFactory.getLog(getClass()); 
	
	/**
	 * dataSetType value marking a query-based level; createJoins also checks it to decide whether
	 * a joined data set is built from a query or a table.
	 */
	private static final String JDBC_QUERY_DATA_SET = "JdbcQueryDataSet";
	
	/**
	 * dataSetType value that sends a level to createMemoryDataSet.
	 */
	private static final String MEMORY_DATA_SET = "memory";
	
	/**
	 * Creates schemas and the JDBC table and query data sets, and serializes a finished schema to
	 * XML.
	 */
	private SemanticLayerFactory semanticLayerFactory;
	
	/**
	 * Source of the ExpressionBuilder that turns presentation rules into filter expressions and
	 * combines them.
	 */
	private ExpressionBuilderFactory expressionBuilderFactory;
	
	/**
	 * Supplies item groups, items and resources that were not bound to business tables;
	 * createSchema appends them after whatever the selected view provides.
	 */
	private SchemaHolder schemaHolder;
	
	/**
	 * Designer state read by every step: joined data (join tree and islands), selected data
	 * (levels to publish), selected view, rules and cached data sources.
	 */
	private DomainDesignerData domainData;
	
	public DomainSchemaBuilder(SemanticLayerFactory semanticLayerFactory, 
			ExpressionBuilderFactory expressionBuilderFactory, 
			SchemaHolder schemaHolder, DomainDesignerData domainData) {
		this.semanticLayerFactory = semanticLayerFactory;
		this.expressionBuilderFactory = expressionBuilderFactory;
		this.schemaHolder = schemaHolder;
		this.domainData = domainData;
	}	
	
	/**
	 * Builds a schema whose resources are, in order, one data set per selected level, one joined
	 * data set per island with relations, then any unknown resources from the schema holder. With
	 * addFilters false no rule becomes a filter. dataSourceServiceFactory is only consulted when a
	 * memory level has no query language of its own.
	 */
	public SchemaImpl createSchema(boolean addFilters, DataSourceServiceFactory dataSourceServiceFactory){
		
		//prepare evalID information for calculated fields
		Map<String, String> idToEvalId = CalculatedFieldImpl.prepareEvalIdMap(domainData.getJoinedData());
		
		//loading field dependencies for all calculated fields in join tree
		for (Object e : domainData.getJoinedData().getEntityMap().values()) {
			// Both loops give calculated fields the same id-to-evalId map and resolve their used
			// fields against the joined data, even for fields of the selected data, so
			// createFieldList can later replace expression ids with item ids.
			MetaEntity entity = (MetaEntity)e;
			if (entity instanceof CalculatedField){
				CalculatedField calcField = (CalculatedField)entity;
				calcField.setIdToEvalIdMap(idToEvalId);
				calcField.findUsedFields(domainData.getJoinedData());
			}
		}
		
		for (Object e : domainData.getSelectedData().getEntityMap().values()) {
			MetaEntity entity = (MetaEntity)e;
			if (entity instanceof CalculatedField){
				CalculatedField calcField = (CalculatedField)entity;
				calcField.setIdToEvalIdMap(idToEvalId);
				calcField.findUsedFields(domainData.getJoinedData());
			}
		}
		
		// The schema is created only after field dependencies are ready; its evaluator backs the
		// expression builder and the join operators built in createJoinedRef.
		SchemaImpl schema = semanticLayerFactory.newSchema();
		
		ExpressionBuilder expressionBuilder = expressionBuilderFactory.createExpressionBuilder(schema.getEvaluator());
		
		List dataSetList = new ArrayList();
		
		// Every direct sub-level of the selected data becomes one data set, whose id is the
		// level's itemId property.
		for (MetaLevel level : domainData.getSelectedData().getRootLevel().getSubLevels()) {
			// A level with this id is skipped and never gets a data set.
			if (level.getId().equals("crossTablesFieldsLevel")) {
				continue;
			}
			
			// No dataSetType means a plain table; JdbcQueryDataSet, nullDataSet and memory pick
			// the other builders, and any other value leaves dataSet null so the exception below
			// is thrown.
			String dataSetType = (String)level.getProperties().get("dataSetType");
			
			AbstractSemanticLayerDataSet dataSet = null;
			
			if (dataSetType != null) {
				if (dataSetType.equals(JDBC_QUERY_DATA_SET)) {
					dataSet = createJdbcQueryDataSet(level);
				} else if (dataSetType.equals("nullDataSet")) {
					dataSet = createNullDataSet(schema, level);
				} else if (dataSetType.equals(MEMORY_DATA_SET)) {
					dataSet = createMemoryDataSet(schema, level, dataSourceServiceFactory);
				}
			} else {
				dataSet = createJdbcTableDataSet(level);
			}
			
			if (dataSet != null) {
				if (addFilters) {
					// Each level's filter uses only the rules on its own fields and starts from a
					// fresh copy of all rules, so the rule removal done later in createJoins does
					// not affect it.
					dataSet.setFilter(getFilterExpression(level, expressionBuilder));
				}
				dataSetList.add(dataSet);
			} else {
				throw new IllegalArgumentException("Can not create DataSet from level '" + level.getId());
			}
			
		}
		
		// Groups and items come from two sources and are concatenated, selected view first.
		List groups = new ArrayList();
		List items = new ArrayList();

		//This view group was loaded from XML file. All groups and items that were not bound to business tables
		//were placed to the view
		if (domainData.getSelectedView() != null && domainData.getSelectedView().size() > 0) {
			// Each view entry that is an ItemGroup counts as a group; anything else is treated as
			// an item.
			for (Iterator i = domainData.getSelectedView().iterator(); i.hasNext();) {
				Object viewObject = i.next();
				if (viewObject instanceof ItemGroup) {
					groups.add(viewObject);
				} else {
					items.add(viewObject);
				}
			}			
		}
		
		//This view group was created from scratch. We need to add previously unknown items and groups.
		//They were loaded to schemaHolder while business metadata was read.
		
		if (schemaHolder.getUnknownItemGroups().size() > 0) {
			groups.addAll(schemaHolder.getUnknownItemGroups());
		}
		if (schemaHolder.getUnknownItems().size() > 0) {
			items.addAll(schemaHolder.getUnknownItems());
		}
		schema.setItemGroups(groups);
		schema.setItems(items);
		
		// Joined data sets follow the per-level ones and precede unknown resources; createJoins
		// applies its own filters when addFilters is set.
		dataSetList.addAll(createJoins(schema, domainData, expressionBuilder, addFilters));

		if (schemaHolder.getUnknownResources().size() > 0) {
			dataSetList.addAll(schemaHolder.getUnknownResources());
		}
		schema.setResources(dataSetList);
		
		return schema;
	}
	
	/**
	 * Always builds with filters, then lets the factory serialize the schema to XML.
	 */
	public String createSchemaXml(DataSourceServiceFactory dataSourceServiceFactory){
		
		SchemaImpl schema = createSchema(true, dataSourceServiceFactory);
		
		return semanticLayerFactory.getXMLFromSchema(schema);
	}

	/**
	 * Combines the rules on any of the level's items into one expression. Field ids inside rules
	 * resolve against this level's items only, with the builder's third argument false, whereas
	 * the join filters pass true.
	 */
	private Expression getFilterExpression(MetaLevel level, ExpressionBuilder expressionBuilder) {
		List<PresentationRule> rules = new ArrayList<PresentationRule>(domainData.getRules());
		List<PresentationRule> levelRules = getTableRules(level, rules);
		final Map<String, MetaEntity> itemMap = getItemMap(level);
		Expression filterExpression = expressionBuilder.buildRulesExpression(levelRules
				, new HashMap<String, Expression>(), new ExpressionBuilder.FieldResolver() {
					public Expression getFieldExpression(String fieldId, ExpressionBuilder expressionBuilder) {
						return expressionBuilder.buildFieldExpression(fieldId, itemMap, false);
					}
				});
		return filterExpression;
	}

	/**
	 * Builds filters for both tables of a join, then removes those rules from the shared list, so
	 * when another join touches the same table its rules are not added again. itemMap covers the
	 * items of every table in the island's relations, so a rule's field resolves from either side.
	 */
	private Expression getFilterExpressionAndRemoveUsedRules(MetaRelationImpl join, ExpressionBuilder expressionBuilder
			, List<PresentationRule> rules, final Map<String, MetaEntity> itemMap) {
		MetaEntity leftEntity = join.getLeftEntity();
		MetaEntity rightEntity = join.getRightEntity();
		MetaLevelImpl leftLevel = (MetaLevelImpl)leftEntity.getParentLevel();
		MetaLevelImpl rightLevel = (MetaLevelImpl)rightEntity.getParentLevel();
		List<PresentationRule> leftLevelRules = getTableRules(leftLevel, rules);
		List<PresentationRule> rightLevelRules = getTableRules(rightLevel, rules);
		Expression leftLevelFilterExpression = expressionBuilder.buildRulesExpression(leftLevelRules
				, new HashMap<String, Expression>(), new ExpressionBuilder.FieldResolver() {
					public Expression getFieldExpression(String fieldId, ExpressionBuilder expressionBuilder) {
						return expressionBuilder.buildFieldExpression(fieldId, itemMap, true);
					}
				});
		Expression rightLevelFilterExpression = expressionBuilder.buildRulesExpression(rightLevelRules
				, new HashMap<String, Expression>(), new ExpressionBuilder.FieldResolver() {
					public Expression getFieldExpression(String fieldId, ExpressionBuilder expressionBuilder) {
						return expressionBuilder.buildFieldExpression(fieldId, itemMap, true);
					}
				});
		Expression filterExpression = expressionBuilder.concatExpressions(leftLevelFilterExpression, rightLevelFilterExpression);
		// Removal happens only after both sides are built, so a rule returned for fields of both
		// tables is used on both sides before it is dropped.
		rules.removeAll(leftLevelRules);
		rules.removeAll(rightLevelRules);
		return filterExpression;
	}
	
	/**
	 * Collects, in item order, the rules RuleHelper finds for each item id of the level; the
	 * result may be empty.
	 */
	private List<PresentationRule> getTableRules(MetaLevel level, List<PresentationRule> rules) {
		List<PresentationRule> tableRules = new ArrayList<PresentationRule>();
		for (MetaItem item : level.getItems()) {
			String id = item.getId();
			tableRules.addAll(RuleHelper.getRulesByFieldId(id, rules));
		}
		return tableRules;
	}

	/**
	 * Maps each item id of the level to its item; a repeated id keeps the last item.
	 */
	private Map<String, MetaEntity> getItemMap(MetaLevel level) {
		Map<String, MetaEntity> itemMap = new HashMap<String, MetaEntity>();
		for (MetaItem item : level.getItems()) {
			String id = item.getId();
			itemMap.put(id, item);
		}
		return itemMap;
	} 
	
	/**
	 * Builds one joined JDBC data set per data island of the joined data. An island's relations
	 * come from the island2joinMap property, keyed by sets of level ids; an entry matches when any
	 * id equals the island or one of its sub-levels. The rules list is created once and shared by
	 * all islands, so rules consumed by one island's joins are gone for the next.
	 */
	private List createJoins(SchemaImpl schema, DomainDesignerData designerData, ExpressionBuilder expressionBuilder, boolean addFilters) {
        List result = new ArrayList();
        MetaDataImpl joinsTree = designerData.getJoinedData();
        Map<Set<String>, List<MetaRelation>> island2joinMap = (HashMap)joinsTree.getProperties().get("island2joinMap");
        List<MetaLevel> islands = joinsTree.getRootLevel().getSubLevels();
        List<PresentationRule> rules = new ArrayList<PresentationRule>(domainData.getRules());
        List<MetaRelationImpl> relations = new ArrayList<MetaRelationImpl>();
 
        for (MetaLevel dataIsland : islands) {
        	// If several entries match, the last one met in the map's iteration order wins.
        	// relations is not reset per island: the while loop below empties it, so an island
        	// with no matching entry sees size zero and is skipped.
        	for (Iterator<Map.Entry<Set<String>, List<MetaRelation>>> it = island2joinMap.entrySet().iterator(); it.hasNext();) {
        		Map.Entry<Set<String>, List<MetaRelation>> entry = it.next();
        		for (String levelId : entry.getKey()) {
        			if (levelId.equals(dataIsland.getId())) {
        				// A copy is taken because the loop below removes relations as they are
        				// used.
        				relations = new ArrayList(entry.getValue());        
        			} else {
        				if (dataIsland.getSubLevels() != null) { 
        					for (MetaLevel subLevel : dataIsland.getSubLevels()) {
									if (levelId.equals(subLevel.getId())) {
									relations = new ArrayList(entry.getValue());
								}
							}					
						}
        			}
        		}

            }
            String dataIslandId = (String)dataIsland.getProperties().get("itemId");
        
            if (relations.size() == 0) {
            	continue;
            }
            
            // Aliases are the tables' itemIds; table2alias records which tables are already inside
            // the joined data set and steers createJoinedRef.
            Map<String, String> table2alias = new HashMap<String, String>();
            JdbcBaseDataSet joinDataSet = null;
            Map<String, MetaEntity> entityMap = createEntityMap(relations);
        	// Relations are applied in passes, because a relation can only be joined once one of
        	// its tables is in table2alias. With A–B, C–D, B–C and A as the first left table, pass
        	// one joins B, skips C–D and joins C; pass two joins D. A pass with no progress means
        	// some relation cannot reach the rest, and the exception below stops an endless loop.
        	while (relations.size() > 0) {
        		List usedRelations = new ArrayList();
        		for (MetaRelationImpl join : relations) {
        			MetaEntity leftEntity = join.getLeftEntity();
        			
        			// The first relation's left table becomes the base of the joined data set, so
        			// that relation always succeeds; the data set takes the island id, not the
        			// table id.
        			if (joinDataSet == null) {
        				MetaLevelImpl table = (MetaLevelImpl) leftEntity.getParentLevel();
        				// The base is a query data set when the left table is query-based,
        				// otherwise a table data set.
        				boolean isQueryBased = JDBC_QUERY_DATA_SET.equals(table.getProperties().get("dataSetType")); 
        				
        				String tableId = (String)table.getProperties().get("itemId"); 
        				String tableName = (String)table.getProperties().get("table"); 
        				String query = (String)table.getProperties().get("query");
        				String datasourceId = (String)leftEntity.getProperties().get("dataSource");
        				String alias = tableId;
        				
        				if (!isQueryBased) {
        					joinDataSet = (JdbcTableDataSet) semanticLayerFactory.createDataSet("jdbcTable");
        					((JdbcTableDataSet)joinDataSet).setTableName(tableName);
        				} else {
        					joinDataSet = (JdbcQueryDataSet) semanticLayerFactory.createDataSet("jdbcQuery");
        					((JdbcQueryDataSet)joinDataSet).setQuery(query);
        				}
        				joinDataSet.setId(dataIslandId);
        				joinDataSet.setDatasourceId(datasourceId);
        				joinDataSet.setResourceResolver(schema);
        				
        				joinDataSet.setJoinInfo(new JoinInfo());
        				
        				joinDataSet.getJoinInfo().setAlias(alias);
        				joinDataSet.getJoinInfo().setReferenceId(tableId);
        				joinDataSet.setJoinedDataSetList(new ArrayList());
        				
        				table2alias.put(tableId, alias);
        			}
        			boolean idRefCreated = createJoinedRef(schema, joinDataSet, join, table2alias);
        			if (idRefCreated) {
        				usedRelations.add(join);
        			}
        			
        			// Filters are collected for every relation visited, even one whose reference
        			// was not created in this pass; its tables' rules are removed now, so a retry
        			// in a later pass finds none of them.
        			if (addFilters) {
        				Expression createdFilter = getFilterExpressionAndRemoveUsedRules(join, expressionBuilder, rules, entityMap);
        				Expression dataSetFilter = joinDataSet.getFilter();
        				Operator newDataSetFilter = null;
        				// An existing filter that is not an 'and' is wrapped in a new 'and' before
        				// concatenation; a null or 'and' filter passes through as is, and a null
        				// created filter leaves the data set filter unchanged.
        				if (dataSetFilter != null && !((Operator)dataSetFilter).getName().equals("and")) {
        					newDataSetFilter = expressionBuilder.getExpressionEvaluator().getOperator("and", new Expression[0]);
        					newDataSetFilter.addOperand(dataSetFilter);
        				} else {
        					newDataSetFilter = (Operator) dataSetFilter;
        				}
        				if (newDataSetFilter != null && createdFilter != null) {
        					createdFilter = expressionBuilder.concatExpressions(newDataSetFilter, createdFilter);
        				}
        				if (createdFilter != null) {
        					joinDataSet.setFilter(createdFilter);
        				}
        			}
        		}
        		// Reached when every remaining relation has both tables outside the data set.
        		if (usedRelations.size() == 0) {
        			throw new IllegalArgumentException("Error creating join ref.");
        		} 
        		relations.removeAll(usedRelations);
        	}
        	
            // Fields of each table in the island are prefixed with that table's alias; a table
            // missing from table2alias gets a null alias and unprefixed fields. The island's own
            // items are added last without an alias.
            List fieldList = new ArrayList();
        	
        	Iterator tables = dataIsland.getSubLevels().iterator();
        	while (tables.hasNext()) {
        		MetaLevelImpl table = (MetaLevelImpl) tables.next();
        		String tableId = (String)table.getProperties().get("itemId");
        		fieldList.addAll(createFieldList(table, table2alias.get(tableId)));
        	}
        	fieldList.addAll(createFieldList(dataIsland, null));
        	
        	// joinDataSet is not null here, since a non-empty relation list creates it on the
        	// first iteration.
        	joinDataSet.setFieldList(fieldList);
        	
        	if (addFilters) { // Add filters defined on the island's own fields
        		// Uses a fresh copy of all rules, not the shared list, and is appended after the
        		// join filters.
        		Expression calculatedFieldsFilter = getFilterExpression(dataIsland, expressionBuilder);
        		if (calculatedFieldsFilter != null) {
        			Expression dataSetFilter = joinDataSet.getFilter();
        			if (dataSetFilter != null) {
        				joinDataSet.setFilter(expressionBuilder.concatExpressions(dataSetFilter, calculatedFieldsFilter));
        			} else {
        				joinDataSet.setFilter(calculatedFieldsFilter);
        			}
        		}
        	}
        	result.add(joinDataSet);
        }
        return result;
    }
	
	/**
	 * Merges the item maps of both tables of every relation, giving the join-filter resolver every
	 * field on either side; a duplicate id keeps the last item.
	 */
	private Map<String, MetaEntity> createEntityMap(List relations) {
		Map<String, MetaEntity> entityMap = new HashMap<String, MetaEntity>();
		for (Iterator joins = relations.iterator(); joins.hasNext();) {
			MetaRelationImpl join = (MetaRelationImpl) joins.next();
			MetaEntity leftEntity = join.getLeftEntity();
			MetaEntity rightEntity = join.getRightEntity();
			MetaLevelImpl leftLevel = (MetaLevelImpl)leftEntity.getParentLevel();
			MetaLevelImpl rightLevel = (MetaLevelImpl)rightEntity.getParentLevel();
			entityMap.putAll(getItemMap(leftLevel));
			entityMap.putAll(getItemMap(rightLevel));
		}
		return entityMap;
	}
	
	/**
	 * 
	 * @param schema
	 * @param joinDataSet
	 * @param join
	 * @param table2alias Map<String tableId, String alias>
	 * @return false if neither table of the join is already part of the joined data set
	 */
	private boolean createJoinedRef(Schema schema, JdbcBaseDataSet joinDataSet, MetaRelationImpl join
			, Map table2alias){
		MetaEntity leftEntity = join.getLeftEntity();
		MetaEntity rightEntity = join.getRightEntity();
		String joinType = null;
		// A relation with no properties or no type becomes an inner join below.
		if (join.getProperties()!= null){
			joinType = (String)join.getProperties().get("type");	
		}
		
		
		MetaLevelImpl leftTable = (MetaLevelImpl)leftEntity.getParentLevel();
		MetaLevelImpl rightTable = (MetaLevelImpl)rightEntity.getParentLevel();
		
		String leftFieldId = (String)leftEntity.getProperties().get("itemId");
		String leftTableId = (String)leftTable.getProperties().get("itemId");

    	// Aliases are the tables' itemIds, the same value as the table ids.
    	String leftAlias = (String)leftTable.getProperties().get("itemId");

		String rightFieldId = (String)rightEntity.getProperties().get("itemId");
		String rightTableId = (String)rightTable.getProperties().get("itemId");
		String rightAlias = (String)rightTable.getProperties().get("itemId");
		String ltAlias = null;
		String rtAlias = null;
        boolean isRightEntityJoined;
        String joinAlias;
        // Decides which side already sits in the data set. When both are, the right side is the
        // joining side only if it is the base table, otherwise the left side is. With only the
        // left present the right table is joined to it, and vice versa. With neither, false lets
        // createJoins retry later.
        if (table2alias.containsKey(leftTableId) && table2alias.containsKey(rightTableId)) {
        	ltAlias = (String) table2alias.get(leftTableId);
        	rtAlias = (String) table2alias.get(rightTableId);
        	if (joinDataSet.getAlias().equals(rtAlias)) {
        		isRightEntityJoined = false;
        		joinAlias = rtAlias;
        	} else {
        		isRightEntityJoined = true;
        		joinAlias = ltAlias;
        	}
        } else if (table2alias.containsKey(leftTableId)) {
        	isRightEntityJoined = true;
        	joinAlias = (String) table2alias.get(leftTableId);
        } else if (table2alias.containsKey(rightTableId)) {
        	isRightEntityJoined = false;
        	joinAlias = (String) table2alias.get(rightTableId);
        } else {
        	return false;
        }
        
    	String joinId;
    	String joinedId;
    	String joinedAlias;
    	String joinedTableId;
        if (isRightEntityJoined) {
        	joinId = leftFieldId;
        	joinedId = rightFieldId;
        	joinedAlias = rightAlias;
        	joinedTableId = rightTableId;
        } else {
        	joinId = rightFieldId;
        	joinedId = leftFieldId;
        	joinedAlias = leftAlias;
        	joinedTableId = leftTableId;
        }
        // Example: left orders.cust_id, right customers.id, with only orders joined: joinAlias is
        // orders, joinFieldId is orders.cust_id, joinedFieldId is customers.id and the JoinInfo
        // points to customers.
        String joinFieldId = joinAlias + '.' + joinId;
        String joinedFieldId = joinedAlias + '.' + joinedId; 
        
        JoinedDataSetReference joinedDataSetRef = new JoinedDataSetReference();
        JoinInfo ji = new JoinInfo();
        ji.setToDataSetId(joinedTableId);
        ji.setAlias(joinedAlias);
    	ji.setToField(joinedAlias + '.' + joinedId);
    	
    	// Only fullOuter, leftOuter and rightOuter are kept; any other value becomes inner.
    	if (joinType != null)
    	{
    		if (joinType.equals("fullOuter")) 
        	{
    			ji.setJoinType("fullOuter");		
        	}
        	else if (joinType.equals("leftOuter"))
        	{
        		ji.setJoinType("leftOuter");
        	}
        	else if (joinType.equals("rightOuter"))
        	{
        		ji.setJoinType("rightOuter");
        	}
        	else
        	{
        		ji.setJoinType("inner");
        	}
    	}
    	else
    	{
    		ji.setJoinType("inner");			
    	}
    	
    	ji.setFromField(joinAlias + '.' + joinId);
    	ExpressionEvaluator evaluator = schema.getEvaluator();
    	
    	Map<String, Expression> variablesMap = new HashMap<String, Expression>();
    	
    	// Each side is a ResourceVariable for the field nested in a ResourceVariable for its
    	// alias, both bound to the joined data set.
    	variablesMap.put(joinFieldId, new ResourceVariable(joinDataSet, joinId
				, new ResourceVariable(joinDataSet , joinAlias)));
		variablesMap.put(joinedFieldId, new ResourceVariable(joinDataSet, joinedId
				, new ResourceVariable(joinDataSet , joinedAlias)));
    	
    	boolean isCompositeJoin = false;
    	Operator compositeOperator = null;
		
		// Only a relation between two tables already in the data set can be composite. The base
		// alias and the joined references are searched until both aliases are seen, and the
		// reference reached at that point receives the extra condition: for base A with references
		// B then C, a B–C relation completes at C's reference.
		if (ltAlias != null && rtAlias != null) {
			boolean ltFound = false;
			boolean rtFound = false;
			if (joinDataSet.getAlias().equals(ltAlias)) {
				ltFound = true;
			}
			if (joinDataSet.getAlias().equals(rtAlias)) {
				rtFound = true;
			}
			for (Iterator iter = joinDataSet.getJoinedDataSetList().iterator(); iter
					.hasNext();) {
				JoinedDataSetReference ref = (JoinedDataSetReference) iter.next();
				JoinInfo joinedJoinInfo = ref.getJoinInfo();
				if (ltAlias.equals(joinedJoinInfo.getAlias())) {
					ltFound = true;
				}
				if (rtAlias.equals(joinedJoinInfo.getAlias())) {
					rtFound = true;
				}
				if (ltFound && rtFound) {
					isCompositeJoin = true;
					compositeOperator = (Operator) joinedJoinInfo
							.getJoinExpression();
					joinedDataSetRef = ref;
					break;
				}
			}
		}

		// The operands always end up in left-entity, right-entity order, whichever side is the
		// joining one.
		Operator currentJoinOperator = evaluator.getOperator("equals",
				new Expression[] {});
		if (isRightEntityJoined) {
			currentJoinOperator.addOperand(variablesMap
					.get(joinFieldId));
			currentJoinOperator.addOperand(variablesMap
					.get(joinedFieldId));
		} else {
			currentJoinOperator.addOperand(variablesMap
					.get(joinedFieldId));
			currentJoinOperator.addOperand(variablesMap
					.get(joinFieldId));
		}

		Operator op = null;
		// A lone equals condition is wrapped together with the new one in an 'and'; an existing
		// 'and' gets the new condition appended in place.
		if (compositeOperator == null) {
			op = currentJoinOperator;
		} else {
			if (compositeOperator.getName().equals("equals")) {
				op = evaluator.getOperator("and", new Expression[] {});
				op.addOperand(compositeOperator);
				op.addOperand(currentJoinOperator);
			} else if (compositeOperator.getName().equals("and")) {
				op = compositeOperator;
				op.addOperand(currentJoinOperator);
			}

		}

		ji.setJoinExpression(op);

		if (isCompositeJoin) {
			// this join should replace the old one.
			JoinInfo existingJi = joinedDataSetRef.getJoinInfo();
			// The existing reference keeps its JoinInfo with the enlarged expression and a
			// refreshed join string; ji is dropped and table2alias is unchanged, since no table
			// was added.
			existingJi.setJoinExpression(op);
			joinedDataSetRef.setJoinString(existingJi.toString());
		} else {
			// Otherwise a new reference is added and its table recorded in table2alias, so later
			// relations can attach to it.
			joinedDataSetRef.setJoiningDataSet(joinDataSet);
			joinedDataSetRef.setJoinString(ji.toString());
			joinedDataSetRef.setJoinInfo(ji);
			joinDataSet.joinDataSet(joinedDataSetRef);
        	
			table2alias.put(joinedTableId, joinedAlias);
        	
        }

		return true;
	}
	
	/**
	 * Built through semanticLayerFactory from the level's itemId, query and dataSource properties,
	 * with unprefixed fields.
	 */
	private JdbcQueryDataSet createJdbcQueryDataSet(MetaLevel level) {
		JdbcQueryDataSet dataSet = (JdbcQueryDataSet) semanticLayerFactory.createDataSet("jdbcQuery");
		dataSet.setId((String)level.getProperties().get("itemId"));
		dataSet.setQuery((String)level.getProperties().get("query"));
		dataSet.setDatasourceId((String)level.getProperties().get("dataSource"));
		
		dataSet.setFieldList(createFieldList(level, null));
		
		return dataSet;
	}
	/**
	 * Like the query data set but with the level's table property as table name; used for levels
	 * with no dataSetType.
	 */
	private JdbcBaseDataSet createJdbcTableDataSet(MetaLevel level) {
		JdbcTableDataSet dataSet = (JdbcTableDataSet) semanticLayerFactory.createDataSet("jdbcTable");
		dataSet.setId((String)level.getProperties().get("itemId"));
		dataSet.setTableName((String)level.getProperties().get("table"));
		dataSet.setDatasourceId((String)level.getProperties().get("dataSource"));
		
		dataSet.setFieldList(createFieldList(level, null));
		
		return dataSet;
	}

	/**
	 * The memory data set is filled from a JRQueryDataSet source sharing its id, data source,
	 * field definitions and data source resolver; the two get separate field lists from separate
	 * createFieldList calls.
	 */
	private MemoryDataSet createMemoryDataSet(SchemaImpl schema, MetaLevel level, DataSourceServiceFactory dataSourceServiceFactory) {

		MemoryDataSet dataSet = (MemoryDataSet)schema.createDataSet("memory");
		dataSet.setId((String)level.getProperties().get("itemId"));
		dataSet.setDatasourceId((String)level.getProperties().get("dataSource"));
		dataSet.setFieldList(createFieldList(level, null));
				
		//create data set that points to the dataset resource
		JRQueryDataSet source = (JRQueryDataSet)schema.createDataSet("jrQueryDataSet"); 
		source.setId((String)level.getProperties().get("itemId"));
		source.setDatasourceId((String)level.getProperties().get("dataSource"));
		source.setFieldList(createFieldList(level, null));
		source.setDataSourceResolver(dataSet.getDataSourceResolver());

		String query = (String)level.getProperties().get("query");
		String queryLanguage = (String)level.getProperties().get("queryLanguage");
		source.setQuery(query);
		
		// When the level has no query language, the first key of the first query executer map
		// found among cached custom data sources is taken, with map iteration order deciding what
		// is first; if none is found the language stays null.
		if (queryLanguage == null) {
			// take the first query language offered by a cached custom data source
			for (Iterator datasourceIterator = domainData.getCachedDatasources().entrySet().iterator(); datasourceIterator.hasNext(); ) {
				Map.Entry<String, DataSource> entry = (Map.Entry)datasourceIterator.next();
				if (entry.getValue() instanceof CustomReportDataSource) {
					
					CustomReportDataSourceServiceFactory factory = (CustomReportDataSourceServiceFactory) 
						dataSourceServiceFactory.getBean(entry.getValue().getClass());
					
					CustomDataSourceDefinition dataSourceDefinition = factory.getDefinition((CustomReportDataSource)entry.getValue());
		
					if (dataSourceDefinition.getQueryExecuterMap() != null) {
						for (Iterator queryExecuterIterator = 
							dataSourceDefinition.getQueryExecuterMap().entrySet().iterator(); 
								queryExecuterIterator.hasNext();) {
							
							Map.Entry<String, String> queryExecuterEntry = (Map.Entry)queryExecuterIterator.next(); 
							queryLanguage = queryExecuterEntry.getKey();
							break;
						} 					
					}
					if (queryLanguage != null) {
						break;
					}
				}
			}
		}

		source.setQueryLanguage(queryLanguage);
		dataSet.setSource(source);
		
		return dataSet;
	}

	/**
	 * Created through the schema like the memory data set, with only id, data source and fields.
	 */
	private NullDataSet createNullDataSet(SchemaImpl schema, MetaLevel level) {
		NullDataSet dataSet = (NullDataSet) schema.createDataSet("null");
		dataSet.setId((String)level.getProperties().get("itemId"));
		dataSet.setDatasourceId((String)level.getProperties().get("dataSource"));
		dataSet.setFieldList(createFieldList(level, null));
		return dataSet;
	}
	
    /**
     * Turns each item into a SemanticLayerField. The id is the part of originalId after its last
     * dot, prefixed with alias and a dot when alias is non-empty: public.orders.cust_id with alias
     * orders gives orders.cust_id. An originalId that is empty or ends with a dot fails the match
     * and throws.
     */
    private List createFieldList(MetaLevel entity, String alias) {
    	Pattern idPattern = Pattern.compile("([^\\.])+$");  	
    	List fieldList = new ArrayList();
    	for (Iterator items = entity.getItems().iterator(); items.hasNext();) {
			MetaItemImpl item = (MetaItemImpl) items.next();
			String originalId = (String)item.getProperties().get("originalId");
			String type = (String)item.getProperties().get("JavaType");

			Matcher m = idPattern.matcher(originalId);
			
			String id;
			if (m.find()) {
				id = m.group(0);
				if (alias != null && alias.length() > 0) {
					id = alias + '.' + id;
				}
			} else {
				throw new IllegalArgumentException("Incorrect field id from: " + originalId + " for entity: " + entity.getId());
			}
			
			SemanticLayerField field = new SemanticLayerField();
			field.setId(id);
			field.setType(type);
			String fdn = (String)item.getProperties().get("fieldDbName");
			field.setFieldDBName(fdn);
			
			//Put the description from the domain to SchemaFld
			String jrDescription = getFieldDescription(id);
			// The description is looked up with the id after alias prefixing.
			if (jrDescription != null) {
				field.setProperty("jr.description", jrDescription);
			}

			if (item instanceof CalculatedField) {
				CalculatedField cf = (CalculatedField)item;
				String schemaExpr = cf.getExpressionString();

				// Fields without an alias: replace the used fields' expression ids with their actual item ids
				if ((alias != null) && (alias.length() != 0)) {
					
				} else {
					// On an island-level item only used fields from island levels are rewritten;
					// on other levels all used fields are. Constant calculated fields are never
					// rewritten. Each expression id is replaced by the used field's itemId passed
					// through SemanticDataService.rq. Fields with an alias keep the expression
					// unchanged.
					if (Boolean.parseBoolean(entity.getPropertyString("isIsland"))) {
						for (MetaItem usedField : cf.getUsedFields()){
							if ((usedField instanceof CalculatedField) && ((CalculatedField)usedField).isConstant()) {
								continue;
							}
							if (!Boolean.parseBoolean(usedField.getParentLevel().getPropertyString("isIsland"))) {
								continue;
							}
							
							schemaExpr = CalculatedFieldImpl.getReplacedExpression(schemaExpr, 
									CalculatedFieldImpl.getExpressionId(usedField),
									SemanticDataService.rq(usedField.getPropertyString("itemId"))
							);
						}
					} else {
						for (MetaItem usedField : cf.getUsedFields()){
							if ((usedField instanceof CalculatedField) && ((CalculatedField)usedField).isConstant()) {
								continue;
							}
							
							schemaExpr = CalculatedFieldImpl.getReplacedExpression(schemaExpr, 
										CalculatedFieldImpl.getExpressionId(usedField),
										SemanticDataService.rq(usedField.getPropertyString("itemId"))
							);
						}
					}
				}
				// Only calculated fields get a data set expression.
				field.setDataSetExpression(schemaExpr);
			}
			fieldList.add(field);
		}
    	return fieldList;
    }
    
    /**
     * Searches items directly inside each ItemGroupImpl of the selected view and returns the first
     * matching description. Only the part of each resource id after its last dot is compared, so
     * an id containing a dot, such as an alias-prefixed one, never matches; null means no match.
     */
    private String getFieldDescription(String id){
    	List itemGroups = domainData.getSelectedView();
    	for(Object itemGroupImpl : itemGroups) {
    		if(itemGroupImpl instanceof ItemGroupImpl) {
				List items = ((ItemGroupImpl)itemGroupImpl).getItems();
				for(Object item : items) {
					if(item instanceof Item)	{
						String itemID = ((Item)item).getResourceId();
						int sepIdx = itemID.lastIndexOf(".");
						if (sepIdx >= 0) {
							itemID = itemID.substring(sepIdx + 1);
						}

						if(itemID.equals(id)) {
							return ((Item)item).getDescription();
						}
					}
				}
			}
    	}
    	return null;
    }
}
