/*
 * Turns a schema XML into designer state in one pass of parseData, which fills a DomainDataHolder
 * that every private helper writes into. Resources with an empty or absent joined list are read
 * first: each known data set becomes a level under the selected data root, and JDBC table data
 * sets also add real table levels and columns to a second metadata tree. Data sets with joins are
 * read only after that, because their aliases are resolved against the levels already built.
 * Filters then become rules, and the presentation groups and items are copied into the view list.
 * Unresolved tables, columns and aliases are recorded in the holder rather than thrown.
 */
package com.brirenex.ji.semantic.domaindesigner;

import com.brirenex.commons.dataset.expr.Expression;
import com.brirenex.commons.dataset.expr.JoinInfo;
import com.brirenex.commons.dataset.expr.ObjectType;
import com.brirenex.commons.dataset.expr.Operator;
import com.brirenex.commons.dataset.expr.Variable;
import com.brirenex.commons.semantic.ConfigurationObject;
import com.brirenex.commons.semantic.PresentationDataSource;
import com.brirenex.commons.semantic.SchemaHolder;
import com.brirenex.commons.semantic.datasource.SemanticLayerFactory;
import com.brirenex.commons.semantic.dsimpl.AbstractSemanticLayerDataSet;
import com.brirenex.commons.semantic.dsimpl.JRQueryDataSet;
import com.brirenex.commons.semantic.dsimpl.JdbcBaseDataSet;
import com.brirenex.commons.semantic.dsimpl.JdbcQueryDataSet;
import com.brirenex.commons.semantic.dsimpl.JdbcTableDataSet;
import com.brirenex.commons.semantic.dsimpl.JoinedDataSetReference;
import com.brirenex.commons.semantic.dsimpl.SemanticLayerField;
import com.brirenex.commons.semantic.dsimpl.memory.MemoryDataSet;
import com.brirenex.commons.semantic.dsimpl.memory.NullDataSet;
import com.brirenex.commons.semantic.impl.SchemaImpl;
import com.brirenex.commons.semantic.metaapi.MetaData;
import com.brirenex.commons.semantic.metaapi.MetaEntity;
import com.brirenex.commons.semantic.metaapi.MetaItem;
import com.brirenex.commons.semantic.metaapi.MetaLazyLevel;
import com.brirenex.commons.semantic.metaapi.MetaLevel;
import com.brirenex.commons.semantic.metaapi.impl.CalculatedFieldImpl;
import com.brirenex.commons.semantic.metaapi.impl.MetaDataImpl;
import com.brirenex.commons.semantic.metaapi.impl.MetaItemImpl;
import com.brirenex.commons.semantic.metaapi.impl.MetaLevelImpl;
import com.brirenex.commons.semantic.metaapi.impl.MetaRelationImpl;
import com.brirenex.commons.semantic.rule.ExpressionToRuleConverter;
import com.brirenex.commons.semantic.rule.PresentationRule;
import com.brirenex.jasperserver.api.common.domain.ExecutionContext;
import com.brirenex.ji.semantic.service.SemanticDataService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Reads a domain schema XML back into domain designer state. It is the inverse of
 * DomainSchemaBuilder: each plain data set becomes a table level of the selected data, each
 * joined data set becomes relations between those levels (its island), the island's own fields
 * become cross-table calculated fields, data set filters become rules, and the presentation
 * becomes the selected view.
 */
public class DomainSchemaParser implements DomainDesignerConstants {

	/**
	 * Used by addAlias and addRelations to warn about joins that cannot be mapped; such joins are
	 * skipped, not failed.
	 */
	protected final Log log = LogFactory.getLog(getClass());

	private static final String JDBC_QUERY_DATA_SET = "JdbcQueryDataSet";
	/**
	 * Value of the "dataSetType" property on levels read from memory data sets.
	 */
	private static final String MEMORY_DATA_SET = "memory";
	/**
	 * Id of the one special level that holds the calculated fields of every island; created lazily
	 * the first time an island has such fields.
	 */
	private static final String CROSS_TABLES_FIELDS_LEVEL = "crossTablesFieldsLevel";
	/**
	 * Only a NullDataSet whose id equals this value is read as the constants level; its calculated
	 * fields are flagged as constants.
	 */
	private static final String CONSTANTS_LEVEL = "constant_fields_level";

	private SemanticLayerFactory semanticLayerFactory;
	private ConfigurationObject slConfig;
	private String schemaXml;
	/**
	 * Data source metadata keyed by presentation data source id.
	 */
	private Map metaDataMap;
	/**
	 * Presentation data sources keyed by design id.
	 */
	private Map selectedDatasources;
	/**
	 * Supplies the time zone used for rule conversion; may be null, in which case the JVM default
	 * time zone is used.
	 */
	private ExecutionContext context;

	public DomainSchemaParser(SemanticLayerFactory semanticLayerFactory, ConfigurationObject slConfig, String schemaXml,
			Map metaDataMap, Map selectedDatasources, ExecutionContext context) {
		this.semanticLayerFactory = semanticLayerFactory;
		this.slConfig = slConfig;
		this.schemaXml = schemaXml;
		this.metaDataMap = metaDataMap;
		this.selectedDatasources = selectedDatasources;
		this.context = context;
	}

	/**
	 * Parses the schema XML. Resources the designer does not edit are kept in the schema holder so
	 * that DomainSchemaBuilder writes them back unchanged.
	 */
	public DomainDataHolder parseData() throws Exception {
		// The cast requires the factory to return a SchemaImpl, otherwise a ClassCastException
		// ends the parse.
		SchemaImpl schema = (SchemaImpl) semanticLayerFactory.getSchemaFromXML(schemaXml);
		DomainDataHolder holder = new DomainDataHolder();

		// Domain view: one level per data set under a root with id "root".
		MetaDataImpl selectedData = newMetaData();
		// Real view: one level per physical table, shared by all data sets over that table.
		MetaDataImpl selectedRealMetaData = newMetaData();
		// level of each plain data set, by data set id
		Map<String, MetaLevelImpl> levelsByDataSetId = new LinkedHashMap<String, MetaLevelImpl>();
		// Ordered map, so rules from plain data sets come out in resource order.
		Map<AbstractSemanticLayerDataSet, MetaLevelImpl> plainDataSets = new LinkedHashMap<AbstractSemanticLayerDataSet, MetaLevelImpl>();
		// Collected here and handled after the loop, since an island's aliases may name data sets
		// listed after it.
		List<JdbcBaseDataSet> joinedDataSets = new ArrayList<JdbcBaseDataSet>();

		List resources = schema.getResourceObjectsHolder().getResources();
		if (resources != null) {
			for (Iterator iter = resources.iterator(); iter.hasNext();) {
				Object resource = iter.next();
				// A JDBC data set with at least one joined reference is an island, not a table.
				if (resource instanceof JdbcBaseDataSet && ((JdbcBaseDataSet) resource).getJoinedDataSetList() != null
						&& ((JdbcBaseDataSet) resource).getJoinedDataSetList().size() > 0) {
					joinedDataSets.add((JdbcBaseDataSet) resource);
					continue;
				}
				MetaLevelImpl level = null;
				if (resource instanceof AbstractSemanticLayerDataSet) {
					level = createLevel((AbstractSemanticLayerDataSet) resource, holder, selectedRealMetaData);
				}
				// Non-data-set resources and data sets createLevel rejects are kept aside so they
				// are not lost.
				if (level == null) {
					holder.getSchemaHolder().getUnknownResources().add(resource);
					continue;
				}
				level.setParentLevel(selectedData.getRootLevel());
				selectedData.getRootLevel().getSubLevels().add(level);
				selectedData.addLevelToEntityMap(level);
				// Keyed by data set id; a later data set with the same id replaces the earlier
				// entry.
				levelsByDataSetId.put(((AbstractSemanticLayerDataSet) resource).getId(), level);
				plainDataSets.put((AbstractSemanticLayerDataSet) resource, level);
			}
		}

		// joins: one island per joined data set
		MetaLevelImpl crossTablesLevel = null;
		// For each island, field id in the schema to designer entity, used later to turn the
		// island's filter into rules.
		Map<AbstractSemanticLayerDataSet, Map<String, MetaEntity>> joinedFieldMaps = new LinkedHashMap<AbstractSemanticLayerDataSet, Map<String, MetaEntity>>();
		for (JdbcBaseDataSet joined : joinedDataSets) {
			String islandId = joined.getId();
			// alias -> level of the joined tables
			Map<String, MetaLevelImpl> aliasToLevel = new HashMap<String, MetaLevelImpl>();
			JoinInfo baseJoinInfo = joined.getJoinInfo();
			// With no join info both values are null and addAlias does nothing for the base table.
			String baseAlias = baseJoinInfo != null && baseJoinInfo.getAlias() != null ? baseJoinInfo.getAlias() : null;
			// Without a reference id the alias doubles as the data set id.
			String baseId = baseJoinInfo != null && baseJoinInfo.getReferenceId() != null ? baseJoinInfo.getReferenceId() : baseAlias;
			addAlias(aliasToLevel, levelsByDataSetId, baseAlias, baseId, islandId, holder);
			for (Iterator refs = joined.getJoinedDataSetList().iterator(); refs.hasNext();) {
				JoinedDataSetReference ref = (JoinedDataSetReference) refs.next();
				JoinInfo ji = ref.getJoinInfo();
				String toId = ji.getToDataSetId();
				// A join without an alias is known by its target data set id.
				addAlias(aliasToLevel, levelsByDataSetId, ji.getAlias() != null ? ji.getAlias() : toId, toId, islandId, holder);
			}
			// Only aliases that resolved to a level contribute; the key is a set, so a later
			// island over the same set of tables replaces the earlier entry.
			Set<String> islandTables = new HashSet<String>();
			for (MetaLevelImpl level : aliasToLevel.values()) {
				islandTables.add(level.getId());
			}
			holder.getTablesToIslandsMap().put(islandTables, islandId);

			// Second pass over the same joins: relations need every alias of the island registered
			// first, since a condition may name any of them.
			for (Iterator refs = joined.getJoinedDataSetList().iterator(); refs.hasNext();) {
				JoinedDataSetReference ref = (JoinedDataSetReference) refs.next();
				JoinInfo ji = ref.getJoinInfo();
				addRelations(selectedData, aliasToLevel, ji.getJoinExpression(), ji.getJoinType());
			}

			// fields of the joined data set: "alias.field" belong to tables, the others are the
			// island's own (cross-table) calculated fields
			Map<String, MetaEntity> fieldMap = new HashMap<String, MetaEntity>();
			List<SemanticLayerField> islandFields = new ArrayList<SemanticLayerField>();
			if (joined.getFieldList() != null) {
				for (Iterator fields = joined.getFieldList().iterator(); fields.hasNext();) {
					SemanticLayerField field = (SemanticLayerField) fields.next();
					String fieldId = field.getId();
					// Example: "o.amount" with alias "o" mapped to level "ds1.orders" is looked up
					// as "ds1.orders.amount". An id with no dot, a leading dot or an unknown
					// prefix is treated as an island field.
					int dot = fieldId.indexOf('.');
					MetaLevelImpl level = dot > 0 ? aliasToLevel.get(fieldId.substring(0, dot)) : null;
					if (level != null) {
						MetaEntity item = selectedData.getEntityById(level.getId() + "." + fieldId.substring(dot + 1));
						// A table field with no matching item is left out of the field map.
						if (item != null) {
							fieldMap.put(fieldId, item);
						}
					} else {
						islandFields.add(field);
					}
				}
			}
			if (islandFields.size() > 0) {
				// Shared by all islands, so it is added to the root only once.
				if (crossTablesLevel == null) {
					crossTablesLevel = createSpecialLevel(CROSS_TABLES_FIELDS_LEVEL);
					crossTablesLevel.setParentLevel(selectedData.getRootLevel());
					selectedData.getRootLevel().getSubLevels().add(crossTablesLevel);
					selectedData.addMetaEntityToMap(crossTablesLevel);
				}
				for (SemanticLayerField field : islandFields) {
					String expression = field.getDataSetExpression();
					// Island fields with no expression do not become items.
					if (expression == null) {
						continue;
					}
					// island fields used by this one are named by their id alone in the schema
					for (SemanticLayerField used : islandFields) {
						expression = CalculatedFieldImpl.getReplacedExpression(expression,
								SemanticDataService.rq(used.getId()),
								SemanticDataService.rq(islandId + "." + used.getId()));
					}
					CalculatedFieldImpl item = new CalculatedFieldImpl();
					// The item id uses the special level id, while the "islandId" property keeps
					// which island the field came from.
					item.setId(CROSS_TABLES_FIELDS_LEVEL + "." + field.getId());
					item.setLabel(field.getId());
					item.setProperties(new HashMap());
					item.addProperty("itemId", field.getId());
					item.addProperty("originalId", CROSS_TABLES_FIELDS_LEVEL + "." + field.getId());
					item.addProperty("islandId", islandId);
					item.addProperty("table", CROSS_TABLES_FIELDS_LEVEL);
					item.addProperty("JavaType", field.getType());
					item.setType(ObjectType.getObjectTypeFromDefaultJavaType(field.getType()));
					item.setExpression(expression);
					item.setParentLevel(crossTablesLevel);
					crossTablesLevel.getItems().add(item);
					selectedData.addMetaEntityToMap(item);
					// Keyed by the bare field id, matching how island fields are named in the
					// schema.
					fieldMap.put(field.getId(), item);
				}
			}
			joinedFieldMaps.put(joined, fieldMap);
		}

		// filters become rules
		List<PresentationRule> rules = new ArrayList<PresentationRule>();
		// Date literals in filters are read in this zone with the configured date, date-time and
		// time formats.
		TimeZone timeZone = context != null && context.getTimeZone() != null ? context.getTimeZone() : TimeZone.getDefault();
		ExpressionToRuleConverter converter = new ExpressionToRuleConverter(timeZone,
				slConfig.getDateFormat(), slConfig.getDateTimeFormat(), slConfig.getTimeFormat());
		for (Map.Entry<AbstractSemanticLayerDataSet, MetaLevelImpl> entry : plainDataSets.entrySet()) {
			if (entry.getKey().getFilter() == null) {
				continue;
			}
			// Items are keyed by their "itemId" property, which addItems sets to the schema field
			// id.
			Map<String, MetaEntity> fieldMap = new HashMap<String, MetaEntity>();
			for (MetaItem item : entry.getValue().getItems()) {
				fieldMap.put(item.getPropertyString("itemId"), item);
			}
			rules.addAll(converter.convert(entry.getKey(), fieldMap));
		}
		// the builder writes a table's rules on the table and again on its island: keep one copy
		Set<String> ruleFieldIds = new HashSet<String>();
		for (PresentationRule rule : rules) {
			ruleFieldIds.add(rule.getFieldId());
		}
		for (Map.Entry<AbstractSemanticLayerDataSet, Map<String, MetaEntity>> entry : joinedFieldMaps.entrySet()) {
			if (entry.getKey().getFilter() == null) {
				continue;
			}
			for (PresentationRule rule : converter.convert(entry.getKey(), entry.getValue())) {
				// An island rule is dropped when a plain data set already produced a rule for the
				// same field id.
				if (!ruleFieldIds.contains(rule.getFieldId())) {
					rules.add(rule);
				}
			}
		}

		// presentation
		List selectedView = new ArrayList();
		// Item groups are added before items; the list is left empty when the schema has no
		// presentation.
		if (schema.getPresentationObjectsHolder() != null) {
			if (schema.getPresentationObjectsHolder().getItemGroups() != null) {
				selectedView.addAll(schema.getPresentationObjectsHolder().getItemGroups());
			}
			if (schema.getPresentationObjectsHolder().getItems() != null) {
				selectedView.addAll(schema.getPresentationObjectsHolder().getItems());
			}
		}

		// Set last, after every helper has written its entries into the holder.
		holder.setSelectedData(selectedData);
		holder.setSelectedRealMetaData(selectedRealMetaData);
		holder.setSelectedView(selectedView);
		holder.setRules(rules);
		return holder;
	}

	/**
	 * Builds the selected-data level of a plain data set, as the tables page would have built it,
	 * and adds the real table it reads to the real metadata. Returns null for data sets the
	 * designer does not edit.
	 */
	private MetaLevelImpl createLevel(AbstractSemanticLayerDataSet dataSet, DomainDataHolder holder, MetaDataImpl realMetaData) {
		// The data set id is the level's label and item id in every case.
		String alias = dataSet.getId();
		if (dataSet instanceof NullDataSet && CONSTANTS_LEVEL.equals(alias)) {
			MetaLevelImpl level = createSpecialLevel(CONSTANTS_LEVEL);
			level.addProperty("dataSetType", NULL_DATA_SET);
			// No table is passed, so the items' "table" property falls back to the level id.
			addItems(level, dataSet, null, null, null, holder);
			return level;
		}
		PresentationDataSource pds = getPresentationDataSource(dataSet);
		// Without a matching data source the data set becomes an unknown resource.
		if (pds == null) {
			return null;
		}
		String dsId = pds.getId();
		MetaLevelImpl level = new MetaLevelImpl();
		// Example: data source "ds1" and data set "orders" give level id "ds1.orders".
		level.setId(dsId + "." + alias);
		level.setLabel(alias);
		level.setProperties(new HashMap());
		level.addProperty("datasourceId", dsId);
		level.addProperty("repoId", pds.getIdFromUri());
		level.addProperty("originalId", alias);
		level.addProperty("itemId", alias);
		level.addProperty("dataSource", pds.getDesignId());
		level.setItems(new ArrayList<MetaItem>());

		if (dataSet instanceof JdbcTableDataSet) {
			String tableName = ((JdbcTableDataSet) dataSet).getTableName();
			level.addProperty("table", tableName);
			// The real table may be absent from the data source metadata; the real level and items
			// are still built and then marked invalid.
			MetaLevel realTable = findRealTable(pds, tableName);
			MetaLevelImpl realLevel = getRealLevel(realMetaData, pds, tableName, realTable, holder);
			addItems(level, dataSet, tableName, realTable, realLevel, holder);
			// the real level lists the columns the domain uses
			for (MetaItem item : realLevel.getItems()) {
				realMetaData.addMetaEntityToMap(item);
			}
		} else if (dataSet instanceof JdbcQueryDataSet) {
			level.addProperty("table", alias);
			level.addProperty("query", ((JdbcQueryDataSet) dataSet).getQuery());
			level.addProperty("dataSetType", JDBC_QUERY_DATA_SET);
			// Query data sets are also recorded in the schema holder.
			holder.getSchemaHolder().getJdbcQueryDataSetResources().add(dataSet);
			addItems(level, dataSet, alias, null, null, holder);
		} else if (dataSet instanceof MemoryDataSet) {
			level.addProperty("table", alias);
			level.addProperty("dataSetType", MEMORY_DATA_SET);
			Object source = ((MemoryDataSet) dataSet).getSource();
			if (source instanceof JRQueryDataSet) {
				level.addProperty("query", ((JRQueryDataSet) source).getQuery());
				if (((JRQueryDataSet) source).getQueryLanguage() != null) {
					level.addProperty("queryLanguage", ((JRQueryDataSet) source).getQueryLanguage());
				}
			}
			addItems(level, dataSet, alias, null, null, holder);
		} else if (dataSet instanceof NullDataSet) {
			level.addProperty("table", alias);
			level.addProperty("dataSetType", NULL_DATA_SET);
			addItems(level, dataSet, alias, null, null, holder);
		} else {
			return null;
		}
		return level;
	}

	/**
	 * Adds one item per field of the data set. Calculated fields get their used fields named by
	 * expression id ("alias.field") again.
	 */
	private void addItems(MetaLevelImpl level, AbstractSemanticLayerDataSet dataSet, String table,
			MetaLevel realTable, MetaLevelImpl realLevel, DomainDataHolder holder) {
		// A data set with no field list yields a level with no items.
		List fieldList = dataSet.getFieldList() != null ? dataSet.getFieldList() : new ArrayList();
		// Prefix used both for expression ids and for the item's "originalId".
		String levelItemId = level.getPropertyString("itemId");
		for (Iterator fields = fieldList.iterator(); fields.hasNext();) {
			SemanticLayerField field = (SemanticLayerField) fields.next();
			String fieldId = field.getId();
			String expression = field.getDataSetExpression();
			MetaItemImpl item;
			if (expression != null) {
				CalculatedFieldImpl calcField = new CalculatedFieldImpl();
				// Example: in level with item id "orders", a reference to field "price" becomes
				// "orders.price", for every field of the same data set.
				for (Iterator others = fieldList.iterator(); others.hasNext();) {
					String otherId = ((SemanticLayerField) others.next()).getId();
					expression = CalculatedFieldImpl.getReplacedExpression(expression,
							SemanticDataService.rq(otherId), SemanticDataService.rq(levelItemId + "." + otherId));
				}
				calcField.setExpression(expression);
				// Compares the level id, which equals the constants id only for the level
				// createSpecialLevel built for it.
				if (CONSTANTS_LEVEL.equals(level.getId())) {
					calcField.setIsConstant(true);
					calcField.addProperty("isConstant", Boolean.TRUE.toString());
				}
				item = calcField;
			} else {
				item = new MetaItemImpl();
			}
			// A map is created only when the item has none, so properties already added above are
			// kept.
			if (item.getProperties() == null) {
				item.setProperties(new HashMap());
			}
			// Without a database name the field id is used as the column name.
			String fieldDbName = field.getFieldDBName() != null ? field.getFieldDBName() : fieldId;
			// Example: level "ds1.orders" and field "price" give item id "ds1.orders.price".
			item.setId(level.getId() + "." + fieldId);
			item.setLabel(fieldId);
			item.addProperty("datasourceId", level.getProperty("datasourceId"));
			item.addProperty("repoId", level.getProperty("repoId"));
			item.addProperty("originalId", SemanticDataService.createOriginalId(levelItemId, fieldId));
			item.addProperty("itemId", fieldId);
			item.addProperty("dataSource", level.getProperty("dataSource"));
			item.addProperty("fieldDbName", fieldDbName);
			item.addProperty("table", table != null ? table : level.getId());
			item.addProperty("JavaType", field.getType());
			item.setType(ObjectType.getObjectTypeFromDefaultJavaType(field.getType()));
			// Only non-calculated fields of table data sets reach this branch, since only they are
			// given a real level.
			if (expression == null && realLevel != null) {
				MetaItem realColumn = findRealColumn(realTable, fieldDbName, fieldId);
				// The JDBC type is copied from the column when the metadata has one.
				if (realColumn != null && realColumn.getProperty("JdbcType") != null) {
					item.addProperty("JdbcType", realColumn.getProperty("JdbcType"));
				}
				addRealItem(realLevel, item, realColumn, table, holder);
			}
			item.setParentLevel(level);
			level.getItems().add(item);
		}
	}

	/**
	 * Returns the real level of a table, creating and registering it on first use so that data
	 * sets over the same table share it.
	 */
	private MetaLevelImpl getRealLevel(MetaDataImpl realMetaData, PresentationDataSource pds, String tableName,
			MetaLevel realTable, DomainDataHolder holder) {
		String dsId = pds.getId();
		// Example: table "sales.orders" on "ds1" gives id "ds1.sales_orders".
		String label = tableName.replace(".", "_");
		String id = dsId + "." + label;
		MetaLevelImpl realLevel = (MetaLevelImpl) realMetaData.getEntityById(id);
		if (realLevel != null) {
			return realLevel;
		}
		realLevel = new MetaLevelImpl();
		realLevel.setId(id);
		realLevel.setLabel(label);
		realLevel.setProperties(new HashMap());
		if (realTable != null && realTable.getProperties() != null) {
			// Metadata properties are copied first, so the ones added below take precedence.
			realLevel.getProperties().putAll(realTable.getProperties());
		}
		realLevel.addProperty("datasourceId", dsId);
		realLevel.addProperty("repoId", pds.getIdFromUri());
		realLevel.addProperty("originalId", tableName);
		realLevel.addProperty("itemId", label);
		realLevel.addProperty("dataSource", pds.getDesignId());
		realLevel.addProperty("table", tableName);
		realLevel.setItems(new ArrayList<MetaItem>());
		realLevel.setParentLevel(realMetaData.getRootLevel());
		realMetaData.getRootLevel().getSubLevels().add(realLevel);
		realMetaData.addMetaEntityToMap(realLevel);
		// The invalid id keeps the raw table name, so "sales.orders" is marked as
		// "ds1.sales.orders" while its level id is "ds1.sales_orders".
		if (realTable == null) {
			// the ids the designer gives the real tables it checks (dsId + "." + table)
			holder.getInvalidEntityIds().put(dsId + "." + tableName, "");
		}
		return realLevel;
	}

	/**
	 * Adds one real column per distinct item id to the real level; later fields with the same item
	 * id are ignored.
	 */
	private void addRealItem(MetaLevelImpl realLevel, MetaItemImpl item, MetaItem realColumn, String tableName, DomainDataHolder holder) {
		String itemId = item.getPropertyString("itemId");
		String id = realLevel.getId() + "." + itemId;
		// Linear scan over the level's items; a match means another data set or field already
		// added this column.
		for (MetaItem existing : realLevel.getItems()) {
			if (existing.getId().equals(id)) {
				return;
			}
		}
		MetaItemImpl realItem = new MetaItemImpl();
		realItem.setId(id);
		realItem.setLabel(realColumn != null ? realColumn.getLabel() : item.getPropertyString("fieldDbName"));
		// Starts from a copy of the domain item's properties so that "originalId" and "table" can
		// be overwritten without changing the domain item.
		realItem.setProperties(new HashMap(item.getProperties()));
		realItem.addProperty("originalId", realColumn != null ? realColumn.getId() : tableName + "." + itemId);
		realItem.addProperty("table", tableName);
		// Label, original id and type come from the metadata column when one was found, otherwise
		// from the domain field.
		realItem.setType(realColumn != null ? realColumn.getType() : item.getType());
		realItem.setParentLevel(realLevel);
		realLevel.getItems().add(realItem);
		if (realColumn == null) {
			// a column the data source no longer has
			holder.getInvalidEntityIds().put(id, "");
		}
	}

	private MetaLevel findRealTable(PresentationDataSource pds, String tableName) {
		// The metadata map is keyed by presentation data source id; a missing map or entry gives
		// no real table.
		MetaData metaData = metaDataMap != null ? (MetaData) metaDataMap.get(pds.getId()) : null;
		if (metaData == null || tableName == null) {
			return null;
		}
		// The table name is matched case-insensitively.
		MetaEntity entity = metaData.getEntityByIdIgnoreCase(tableName);
		if (entity instanceof MetaLazyLevel) {
			((MetaLazyLevel) entity).load();
		}
		return entity instanceof MetaLevel ? (MetaLevel) entity : null;
	}

	/**
	 * Returns the first column whose database name or item id matches, ignoring case; columns
	 * lacking either property just fail that comparison.
	 */
	private MetaItem findRealColumn(MetaLevel realTable, String fieldDbName, String fieldId) {
		if (realTable == null || realTable.getItems() == null) {
			return null;
		}
		for (MetaItem column : realTable.getItems()) {
			if (fieldDbName.equalsIgnoreCase(column.getPropertyString("fieldDbName"))
					|| fieldId.equalsIgnoreCase(column.getPropertyString("itemId"))) {
				return column;
			}
		}
		return null;
	}

	private PresentationDataSource getPresentationDataSource(AbstractSemanticLayerDataSet dataSet) {
		if (selectedDatasources == null) {
			return null;
		}
		// The data set's data source id is preferred, with its own id as fallback; spaces are
		// removed before lookup, so "my ds" is looked up as "myds".
		String designId = dataSet.getDatasourceId() != null ? dataSet.getDatasourceId() : dataSet.getId();
		PresentationDataSource pds = (PresentationDataSource) selectedDatasources.get(designId.replaceAll(" ", ""));
		if (pds == null && selectedDatasources.size() == 1) {
			// a domain over one data source may leave the data set's data source id out
			pds = (PresentationDataSource) selectedDatasources.values().iterator().next();
		}
		return pds;
	}

	/**
	 * Maps one join alias to the level of its data set and records a rename when the alias differs
	 * from that level's item id.
	 */
	private void addAlias(Map<String, MetaLevelImpl> aliasToLevel, Map<String, MetaLevelImpl> levelsByDataSetId,
			String alias, String dataSetId, String islandId, DomainDataHolder holder) {
		if (alias == null) {
			return;
		}
		// A null data set id falls back to the alias.
		MetaLevelImpl level = levelsByDataSetId.get(dataSetId != null ? dataSetId : alias);
		if (level == null) {
			log.warn("Joined data set '" + islandId + "' refers to unknown data set '" + dataSetId + "'");
			return;
		}
		aliasToLevel.put(alias, level);
		// the designer names a joined table by its data set id; a different alias is renamed
		// in the presentation
		if (!alias.equals(level.getPropertyString("itemId"))) {
			// Example: island "j1" with alias "o" on a level whose item id is "orders" records
			// "j1.o" to "j1.orders".
			holder.getAliasChangesMap().put(islandId + "." + alias, islandId + "." + level.getPropertyString("itemId"));
		}
	}

	/**
	 * Adds one relation per "equals" of the join expression; "and" joins give several relations.
	 */
	private void addRelations(MetaDataImpl selectedData, Map<String, MetaLevelImpl> aliasToLevel,
			Expression expression, String joinType) {
		// Non-operator conditions are ignored without a warning.
		if (!(expression instanceof Operator)) {
			return;
		}
		Operator operator = (Operator) expression;
		// Each operand of an "and" is handled recursively, so "o.id = c.oid and o.x = c.y" gives
		// two relations with the same join type.
		if ("and".equals(operator.getName())) {
			for (Expression operand : operator.getOperands()) {
				addRelations(selectedData, aliasToLevel, operand, joinType);
			}
			return;
		}
		// Any operator other than a two-operand "equals" is logged and skipped.
		if (!"equals".equals(operator.getName()) || operator.getOperands().size() != 2) {
			log.warn("Join condition not supported by the designer: " + operator);
			return;
		}
		MetaEntity left = findJoinItem(selectedData, aliasToLevel, operator.getOperands().get(0));
		MetaEntity right = findJoinItem(selectedData, aliasToLevel, operator.getOperands().get(1));
		if (left == null || right == null) {
			log.warn("Join fields not found: " + operator);
			return;
		}
		MetaRelationImpl relation = new MetaRelationImpl(left, right);
		// A join with no type is stored as "inner".
		relation.addProperty("type", joinType != null ? joinType : "inner");
		selectedData.addRelation(relation);
	}

	/**
	 * Resolves a join operand to a domain item from the last two parts of its name path: alias and
	 * field.
	 */
	private MetaEntity findJoinItem(MetaDataImpl selectedData, Map<String, MetaLevelImpl> aliasToLevel, Expression operand) {
		if (!(operand instanceof Variable)) {
			return null;
		}
		List<String> path = ((Variable) operand).getNamePath();
		if (path.size() < 2) {
			return null;
		}
		// Example: path ["o", "id"] with "o" mapped to "ds1.orders" resolves "ds1.orders.id";
		// leading parts of longer paths are ignored.
		MetaLevelImpl level = aliasToLevel.get(path.get(path.size() - 2));
		if (level == null) {
			return null;
		}
		return selectedData.getEntityById(level.getId() + "." + path.get(path.size() - 1));
	}

	/**
	 * Builds a level with no data source properties whose id, label, item id, original id and
	 * table all equal the given id.
	 */
	private MetaLevelImpl createSpecialLevel(String id) {
		MetaLevelImpl level = new MetaLevelImpl();
		level.setId(id);
		level.setLabel(id);
		level.setProperties(new HashMap());
		level.addProperty("itemId", id);
		level.addProperty("originalId", id);
		level.addProperty("table", id);
		level.setItems(new ArrayList<MetaItem>());
		return level;
	}

	/**
	 * Builds an empty metadata tree whose root has id "root" and empty sub-level and item lists,
	 * ready for levels to be added.
	 */
	private MetaDataImpl newMetaData() {
		MetaDataImpl metaData = new MetaDataImpl();
		MetaLevelImpl root = new MetaLevelImpl();
		root.setId("root");
		root.setSubLevels(new ArrayList<MetaLevel>());
		root.setItems(new ArrayList<MetaItem>());
		metaData.setRootLevel(root);
		return metaData;
	}

	/**
	 * The designer state read from the schema.
	 */
	public class DomainDataHolder {

		/**
		 * Domain levels and items, including the cross-table and constants levels.
		 */
		private MetaDataImpl selectedData;
		private MetaDataImpl selectedRealMetaData;
		private List selectedView = new ArrayList();
		/**
		 * Used as a set of ids; every value put by the parser is an empty string.
		 */
		private Map<String, String> invalidEntityIds = new HashMap<String, String>();
		private List<PresentationRule> rules = new ArrayList<PresentationRule>();
		private Map<String, String> aliasChangesMap = new HashMap<String, String>();
		/**
		 * Filled with one entry per island, keyed by the set of its table level ids.
		 */
		private Map<Set<String>, String> tablesToIslandsMap = new HashMap<Set<String>, String>();
		/**
		 * Collects unknown resources and JDBC query data sets while parsing; created with the
		 * holder and never replaced.
		 */
		private SchemaHolder schemaHolder = new SchemaHolder();

		public MetaDataImpl getSelectedData() {
			return selectedData;
		}

		public void setSelectedData(MetaDataImpl selectedData) {
			this.selectedData = selectedData;
		}

		public MetaDataImpl getSelectedRealMetaData() {
			return selectedRealMetaData;
		}

		public void setSelectedRealMetaData(MetaDataImpl selectedRealMetaData) {
			this.selectedRealMetaData = selectedRealMetaData;
		}

		public List getSelectedView() {
			return selectedView;
		}

		public void setSelectedView(List selectedView) {
			this.selectedView = selectedView;
		}

		/**
		 * Ids of the real tables and columns the schema uses that the data source metadata lacks.
		 */
		public Map<String, String> getInvalidEntityIds() {
			return invalidEntityIds;
		}

		public List<PresentationRule> getRules() {
			return rules;
		}

		public void setRules(List<PresentationRule> rules) {
			this.rules = rules;
		}

		/**
		 * Old to new resource id prefixes for the presentation objects ("island.alias" to
		 * "island.dataSetId") where a joined table's alias differs from its data set id.
		 */
		public Map<String, String> getAliasChangesMap() {
			return aliasChangesMap;
		}

		/**
		 * Set of selected-data table level ids of each island, to the island id of the schema.
		 */
		public Map<Set<String>, String> getTablesToIslandsMap() {
			return tablesToIslandsMap;
		}

		/**
		 * Returns the live holder, so callers see and can change what the parser collected.
		 */
		public SchemaHolder getSchemaHolder() {
			return schemaHolder;
		}
	}
}
