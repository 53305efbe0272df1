/*
 * Builds JDBC datasets from a metadata table level. createDataSet reads the table's dataSetType
 * property and picks query or table creation. Each of those asks the injected SemanticLayerFactory
 * for an empty dataset by type name, fills id, datasource and fields through setUpDataSet, then
 * sets the query text or the table name. Fields come from createField, only for table items whose
 * ids appear in the requested list, and their ids are prefixed with the table's itemId when the
 * parent level is marked as an island. setSemanticLayerFactory must be called before any create
 * method.
 */
package com.brirenex.ji.semantic.domaindesigner;

import com.brirenex.commons.datarator.ColumnInfo;
import com.brirenex.commons.semantic.datasource.SemanticLayerFactory;
import com.brirenex.commons.semantic.dsimpl.JdbcBaseDataSet;
import com.brirenex.commons.semantic.dsimpl.JdbcQueryDataSet;
import com.brirenex.commons.semantic.dsimpl.JdbcTableDataSet;
import com.brirenex.commons.semantic.dsimpl.SemanticLayerField;
import com.brirenex.commons.semantic.metaapi.CalculatedField;
import com.brirenex.commons.semantic.metaapi.MetaItem;
import com.brirenex.commons.semantic.metaapi.MetaLevel;
import com.brirenex.commons.semantic.metaapi.impl.CalculatedFieldImpl;
import com.brirenex.commons.semantic.metaapi.impl.MetaItemImpl;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Class provides methods to create JdbcBaseDataSet and fields in it.
 */
public class DomainDesignerDataSetFactory {

	private SemanticLayerFactory semanticLayerFactory;
	
	/**
	 * Matches the trailing run of non-dot characters, so find() on "public.orders.amount" gives
	 * "amount" and on "amount" gives "amount", while a string ending in a dot gives no match.
	 */
	private final Pattern idPattern = Pattern.compile("([^\\.])+$");
	
	public void setSemanticLayerFactory(SemanticLayerFactory factory){
		semanticLayerFactory = factory;
	}
	
	public JdbcBaseDataSet createDataSet(MetaLevel table, List<String> fieldList) {
		String dataSetType = (String)table.getProperties().get("dataSetType");
		// The comparison is case-sensitive; a missing or different dataSetType falls back to a
		// table dataset.
		if (dataSetType != null && dataSetType.equals(JDBC_QUERY_DATA_SET))
			return createJdbcQueryDataSet(table, fieldList);
		else
			return createJdbcTableDataSet(table, fieldList);
	}

	public JdbcQueryDataSet createJdbcQueryDataSet(MetaLevel table, List<String> fieldList) {
		// The cast relies on the factory returning a JdbcQueryDataSet for the "jdbcQuery" type
		// name.
		JdbcQueryDataSet ds = (JdbcQueryDataSet) semanticLayerFactory.createDataSet("jdbcQuery");
		setUpDataSet(ds, table, fieldList);
		ds.setQuery((String) table.getProperties().get("query"));
		return ds;
	}

	public JdbcBaseDataSet createJdbcTableDataSet(MetaLevel table, List<String> fieldList) {
		JdbcTableDataSet ds = (JdbcTableDataSet) semanticLayerFactory.createDataSet("jdbcTable");
		setUpDataSet(ds, table, fieldList);
		ds.setTableName((String) table.getProperties().get("table"));
		return ds;
	}

	private void setUpDataSet(JdbcBaseDataSet ds, MetaLevel table, List<String> fieldList) {
		ds.setId((String) table.getProperties().get("itemId"));
		ds.setDatasourceId((String) table.getProperties().get("dataSource"));
		String alias = null;
		// Boolean.parseBoolean yields false for null or any text other than "true" (any case), so
		// the alias is set only for tables under a level explicitly marked as an island.
		if(table.getParentLevel() != null && Boolean.parseBoolean(table.getParentLevel().getPropertyString("isIsland")))
			alias = table.getPropertyString("itemId");

		// A null fieldList leaves the dataset's field list unset, while an empty list sets an
		// empty one.
		if (fieldList != null) {
			List fields = new ArrayList();
			for (Iterator it = table.getItems().iterator(); it.hasNext();) {
				MetaItemImpl item = (MetaItemImpl) it.next();
				// Fields follow the order of table.getItems(), not of fieldList, and requested ids
				// with no matching item are skipped silently.
				if (fieldList.contains(item.getId())) {
					ColumnInfo field = createField(item, alias);
					fields.add(field);
				}
			}
			ds.setFieldList(fields);
		}
	}

	/**
	 * 
	 * @param metaItem field being used in report. Must not be null
	 * @param schemaTableName Alias used in schema in case when the table is used in several queries.
	 */
	private SemanticLayerField createField(MetaItem metaItem, String schemaTableName) {
		MetaItemImpl item = (MetaItemImpl) metaItem;
		String originalId = (String) item.getProperties().get("originalId");
		String fieldDbName = (String) item.getProperties().get("fieldDbName");
		String type = (String) item.getProperties().get("JavaType");
		// originalId must be non-null, since Pattern.matcher rejects null input.
		Matcher m = idPattern.matcher(originalId);
		if (m.find()) {
			String id = m.group(0);
			// With alias "orders" and originalId "public.orders.amount", the id becomes
			// "orders.amount"; with no alias it stays "amount".
			if (schemaTableName != null && schemaTableName.length() > 0) {
				id = new StringBuffer().append(schemaTableName).append('.')
						.append(id).toString();
			}
			SemanticLayerField field = new SemanticLayerField();
			field.setId(id);
			field.setFieldDBName(fieldDbName);
			field.setType(type);
			if (item instanceof CalculatedField) {
				CalculatedField cf = (CalculatedField) item;
				String schemaExpr = cf.getExpressionString();
				// Used-field references are rewritten only when no alias was given; with an alias
				// the expression is kept as written.
				if (schemaTableName == null || schemaTableName.length() == 0) {
					// This logic relies on propagation of the 'island'
					// marker property from the table to fields.
					if (Boolean.parseBoolean(metaItem.getParentLevel()
							.getPropertyString("isIsland"))) {
						// Inside an island table only used fields whose own parent is also an
						// island get their expression id replaced by their itemId.
						for (Iterator it = cf.getUsedFields().iterator(); it
								.hasNext();) {
							MetaItem usedField = (MetaItem) it.next();
							if (Boolean.parseBoolean(usedField
									.getParentLevel().getPropertyString(
											"isIsland"))) {
								schemaExpr = cf.getReplacedExpression(
										CalculatedFieldImpl
												.getExpressionId(usedField),
										usedField.getPropertyString("itemId"));
							}
						}
					} else {
						// Outside island tables every used field's expression id is replaced by
						// its itemId.
						for (Iterator it = cf.getUsedFields().iterator(); it
								.hasNext();) {
							MetaItem usedField = (MetaItem) it.next();
							schemaExpr = cf.getReplacedExpression(
									CalculatedFieldImpl
											.getExpressionId(usedField),
									usedField.getPropertyString("itemId"));
						}
					}
				}
				// Only calculated fields get a dataset expression; plain fields carry just id,
				// database name and type.
				field.setDataSetExpression(schemaExpr);
			}
			return field;
		} else {
			// Reached when originalId has no trailing non-dot segment, for example an empty string
			// or one ending in a dot.
			throw new IllegalArgumentException("Incorect field id.");
		}
	}
	private static final String JDBC_QUERY_DATA_SET = "JdbcQueryDataSet";

}
