/*
 * Converts a client join group into a server-side JDBC dataset for the legacy semantic schema. The
 * short toServer takes the main alias from the left side of the first join. It picks a query or
 * table template from the type of the legacy resource with that id, then hands off to the long
 * toServer. That method turns each referenced group into a table entry and table-prefixed columns,
 * and gathers the referenced tables' filters. It sets the query or table name for the main alias
 * and lets fillJdbcBaseDataSet add join options, table references and joins, then merges the group
 * filter and the table filters into one filter string.
 */
package com.brirenex.ji.remote.converters.domain.schema;

import com.brirenex.commons.datarator.ColumnInfo;
import com.brirenex.commons.datarator.JoinOptions;
import com.brirenex.commons.datarator.TableRef;
import com.brirenex.commons.dataset.expr.DomELParsingException;
import com.brirenex.commons.dataset.expr.Expression;
import com.brirenex.commons.dataset.expr.JoinInfo;
import com.brirenex.commons.dataset.expr.LogicalOperator;
import com.brirenex.commons.semantic.ResourceObject;
import com.brirenex.commons.semantic.datasource.LegacySchemaHelper;
import com.brirenex.commons.semantic.dsimpl.AbstractSemanticLayerDataSet;
import com.brirenex.commons.semantic.dsimpl.JdbcBaseDataSet;
import com.brirenex.commons.semantic.dsimpl.JdbcQueryDataSet;
import com.brirenex.commons.semantic.dsimpl.JdbcTableDataSet;
import com.brirenex.commons.semantic.dsimpl.SemanticLayerField;
import com.brirenex.commons.semantic.impl.SchemaImpl;
import com.brirenex.commons.semantic.util.SemanticLayerExpressionsUtility;
import com.brirenex.jasperserver.api.ErrorDescriptorException;
import com.brirenex.jasperserver.api.JSExceptionWrapper;
import com.brirenex.jasperserver.dto.common.ErrorDescriptor;
import com.brirenex.jasperserver.dto.connection.datadiscovery.MultiPartName;
import com.brirenex.jasperserver.dto.resources.ClientProperty;
import com.brirenex.jasperserver.dto.resources.domain.AbstractResourceGroupElement;
import com.brirenex.jasperserver.dto.resources.domain.DomainSchemaHelper;
import com.brirenex.jasperserver.dto.resources.domain.Join;
import com.brirenex.jasperserver.dto.resources.domain.JoinResourceGroupElement;
import com.brirenex.jasperserver.dto.resources.domain.ReferenceElement;
import com.brirenex.jasperserver.dto.resources.domain.ResourceElement;
import com.brirenex.jasperserver.dto.resources.domain.ResourceGroupElement;
import com.brirenex.jasperserver.dto.resources.domain.ResourceSingleElement;
import com.brirenex.jasperserver.dto.resources.domain.SchemaElement;
import com.brirenex.jasperserver.remote.exception.IllegalParameterValueException;
import com.brirenex.jasperserver.remote.exception.MandatoryParameterNotFoundException;
import com.brirenex.jasperserver.remote.exception.ReferencedResourceNotFoundException;
import com.brirenex.ji.remote.domel.exception.RecognitionExceptionErrorBuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.antlr.v4.runtime.RecognitionException;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;

@Component
public class JoinGroupToServerConverter extends BaseGroupConverter<JdbcBaseDataSet, JoinResourceGroupElement> {

	/**
	 * Used only to warn when a referenced table's filter expressions cannot be evaluated.
	 */
	private static final Log log = LogFactory.getLog(JoinGroupToServerConverter.class);

	/**
	 * Requires a join info with at least one join, since the main alias is read from the first
	 * join; JoinResourceGroupValidationStrategy reports groups without joins. The new dataset
	 * carries a fresh JoinInfo whose alias and reference id both equal that main alias.
	 */
	@Override
	public JdbcBaseDataSet toServer(JoinResourceGroupElement clientObject,
			LegacySchemaContext options) throws IllegalParameterValueException,
			MandatoryParameterNotFoundException {
		JoinInfo joinInfo = new JoinInfo();

		// TODO: need validation to ensure that all joins have same mainAlias
		String mainAlias = clientObject.getJoinInfo().getJoins().get(0).getLeft();
		joinInfo.setAlias(mainAlias);
		joinInfo.setReferenceId(mainAlias);

		// A main alias that resolves to a JdbcQueryDataSet gives the query template; any other
		// result, including no resource at all, gives the table template.
		ResourceObject resourceObject = options.getLegacySchema().getResourceObjectById(mainAlias);
		JdbcBaseDataSet result = newBaseDataSetInstance(
				resourceObject instanceof JdbcQueryDataSet ? "jdbcQueryTemplate" : "jdbcTableTemplate");
		result.setJoinInfo(joinInfo);

		return toServer(clientObject, result, options);
	}

	/**
	 * Later reads the main alias from the returned dataset's join info, which the short overload
	 * sets before calling here.
	 */
	@Override
	public JdbcBaseDataSet toServer(JoinResourceGroupElement clientGroup, JdbcBaseDataSet serverObjectToUpdate,
			LegacySchemaContext options) throws IllegalParameterValueException,
			MandatoryParameterNotFoundException, JSExceptionWrapper {
		JdbcBaseDataSet jdbcBaseDataSet = super.toServer(clientGroup, serverObjectToUpdate, options);
		SchemaImpl legacySchema = options.getLegacySchema();

		List<ColumnInfo> columnInfoList = new ArrayList<>();
		// store tables names for refEl
		Map<String, List> tableNames = new HashMap<>();
		List<ResourceElement> resources = options.getSchema().getResources();

		// A set, so an expression found more than once is kept once; HashSet order is unspecified,
		// so operand order in the final "and" may differ from the order of discovery.
		Set<Expression> filterExpressions = new HashSet<>();

		// process joinGroup individual fields and create a ColumnInfo
		for (SchemaElement element : clientGroup.getElements()) {
			if (element instanceof ReferenceElement){
				String referencePath = ((ReferenceElement)element).getReferencePath();
				ResourceElement referencedElement = (ResourceElement)DomainSchemaHelper.findResourceElement(referencePath, resources);
				// A reference path that matches no resource stops conversion and reports where the
				// element sits, in the form schema.resources.joinGroup[group].elements[element].
				if (referencedElement == null) {
					throw new ReferencedResourceNotFoundException(referencePath,
							"schema.resources.joinGroup[" + clientGroup.getName() + "].elements[" + element.getName() + "]");
				}
				String schemaAlias = null;
				// A schema alias is taken only for a group reached by a path with two or more
				// dots. For "ds.sales.orders" the parent "ds.sales" is looked up and, if it is a
				// group, "sales" becomes the alias; a parent named defaultSchema gives no alias.
				if (referencedElement instanceof ResourceGroupElement && StringUtils.countOccurrencesOf(referencePath, ".") > 1) {
					SchemaElement schemaGroup = DomainSchemaHelper.findResourceElement(referencePath.substring(0, referencePath.lastIndexOf(".")), resources);
					if (schemaGroup instanceof ResourceGroupElement){
						schemaAlias = "defaultSchema".equals(schemaGroup.getName()) ? null : schemaGroup.getName();
					}
				}
				String tableId = referencedElement.getName();
				// The physical table name falls back to the element name when no source name is
				// set.
				String dataSourceTableName = referencedElement.getSourceName() != null ? referencedElement.getSourceName() : referencedElement.getName();
				MultiPartName multiPartTableName;
				// The part count matters later: for the main table, two parts set schema alias and
				// table name, and one part sets only the table name.
				if (schemaAlias != null) {
					multiPartTableName = new MultiPartName(new String[] {schemaAlias, dataSourceTableName});
				} else {
					multiPartTableName = new MultiPartName(new String[] {dataSourceTableName});
				}
				ResourceObject referencedTable = legacySchema.getResourceObjectById(tableId);
				// Filters of tables related to this one are collected only when the legacy
				// resource is a semantic layer dataset that has a filter string.
				if (referencedTable instanceof AbstractSemanticLayerDataSet) {
					if (((AbstractSemanticLayerDataSet) referencedTable).getFilterString() != null) {
						AbstractSemanticLayerDataSet semanticLayerDataSet = (AbstractSemanticLayerDataSet) referencedTable;
						try {
							filterExpressions.addAll(
									SemanticLayerExpressionsUtility.getRelatedTableFilterExpressions(
											semanticLayerDataSet, tableId).values());
						} catch (RuntimeException e) {
							log.warn("Filter expression evaluation failed", e);
						}
					}
				}

				// Keyed by table id, so a second reference to the same table replaces its name
				// parts; every key later becomes a table reference in fillJdbcBaseDataSet.
				tableNames.put(tableId, multiPartTableName.getParts());
				// create a ColumnInfo for each single element of the referenced group
				SchemaElement resourceElement = DomainSchemaHelper.findResourceElement(referencePath, resources);
				// Only single elements directly under the referenced group become columns; nested
				// groups are skipped.
				if (resourceElement instanceof AbstractResourceGroupElement) {
					List<SchemaElement> elements = ((AbstractResourceGroupElement) resourceElement).getElements();
					for (SchemaElement currentElement : elements) {
						if (currentElement instanceof ResourceSingleElement) {
							ColumnInfo columnInfo = singleElementConverter.toLegacyElement((ResourceSingleElement) currentElement);
							// Columns get table-qualified ids, e.g. table "orders" and field
							// "amount" give "orders.amount".
							columnInfo.setId(tableId + "." + currentElement.getName());
							// When the field has a dataset expression and the table is a semantic
							// layer dataset, the field's expression is rewritten with the table
							// alias and stored as its dataset expression; a parse error aborts
							// with an ErrorDescriptorException.
							if (columnInfo instanceof SemanticLayerField && ((SemanticLayerField)columnInfo).getDataSetExpression() != null && referencedTable instanceof AbstractSemanticLayerDataSet) {
								SemanticLayerField semanticLayerField = (SemanticLayerField)columnInfo;
								String expression = updateSemanticLayerFieldExpression((AbstractSemanticLayerDataSet) referencedTable, semanticLayerField);
								semanticLayerField.setDataSetExpression(expression);
							}
							columnInfoList.add(columnInfo);
						}
					}
				}
			} else if (element instanceof ResourceSingleElement) {
				// Single elements placed directly in the join group are converted without a table
				// prefix on their id.
				columnInfoList.add(singleElementConverter.toLegacyElement((ResourceSingleElement) element));
			}
		}
		String mainAlias = jdbcBaseDataSet.getJoinInfo().getAlias();

		if (jdbcBaseDataSet instanceof JdbcQueryDataSet) {
			((JdbcQueryDataSet) jdbcBaseDataSet).setQuery(((JdbcQueryDataSet) legacySchema.getResourceObjectById(mainAlias)).getQuery());
		} else if (jdbcBaseDataSet instanceof JdbcTableDataSet) {
			// For the main table, two name parts set schema alias and table name, and one part
			// sets only the table name. If the main alias was not among the referenced tables, the
			// alias itself is used as the table name.
			List<String> tableNameSplit = tableNames.get(mainAlias);
			if (tableNameSplit != null && tableNameSplit.size() == 2) {
				((JdbcTableDataSet) jdbcBaseDataSet).setSchemaAlias(tableNameSplit.get(0));
				((JdbcTableDataSet) jdbcBaseDataSet).setDatasourceTableName(tableNameSplit.get(1));
			} else if (tableNameSplit != null && tableNameSplit.size() == 1) {
				((JdbcTableDataSet) jdbcBaseDataSet).setDatasourceTableName(tableNameSplit.get(0));
			} else {
				((JdbcTableDataSet) jdbcBaseDataSet).setDatasourceTableName(mainAlias);
			}
		}

		// Adds join options, table references and joins on top of whatever the dataset already
		// holds.
		jdbcBaseDataSet = fillJdbcBaseDataSet(clientGroup, options, jdbcBaseDataSet, tableNames, legacySchema);

		// An empty column list leaves any existing columns on the dataset untouched.
		if (!columnInfoList.isEmpty()) {
			jdbcBaseDataSet.setColumnInfoList(columnInfoList);
		}

		// joinGroup filter and related table filter expressions should be added
		Expression filter = jdbcBaseDataSet.getFilter();
		if (filter != null) {
			// A top-level "and" is flattened one level so its operands merge with the table
			// filters instead of nesting. Group filter "a and b" plus table filter c yields the
			// set {a, b, c} and one "and" of three operands.
			if (filter instanceof LogicalOperator && "and".equals(((LogicalOperator) filter).getName())) {
				filterExpressions.addAll(((LogicalOperator) filter).getOperands());
			} else {
				filterExpressions.add(filter);
			}
		}
		// With no expressions the filter string is left as it was; one expression is written
		// alone, and several are joined under a new "and".
		if (!filterExpressions.isEmpty()) {
			String finalFilterExpression;
			if (filterExpressions.size() == 1) {
				finalFilterExpression = filterExpressions.iterator().next().toString();
			} else {
				LogicalOperator logicalOperator = new LogicalOperator();
				logicalOperator.setName("and");
				logicalOperator.setOperands(new ArrayList<Expression>(filterExpressions));
				finalFilterExpression = logicalOperator.toString();
			}
			jdbcBaseDataSet.setFilterString(finalFilterExpression);
		}

		return jdbcBaseDataSet;
	}

	/**
	 * Rewrites the field's expression with the referenced table's alias. A RecognitionException
	 * becomes an ErrorDescriptorException with a parse-error code and the expression and table
	 * path as properties; DomEL parse errors also add details built by
	 * RecognitionExceptionErrorBuilder.
	 */
	private String updateSemanticLayerFieldExpression(AbstractSemanticLayerDataSet referencedTable, SemanticLayerField semanticLayerField) {
		try {
			return SemanticLayerExpressionsUtility.updateExpressionWithTableAlias(semanticLayerField.getExpression(), referencedTable);
		} catch (RecognitionException e) {
			ErrorDescriptorException wrappedException = new ErrorDescriptorException();

			ErrorDescriptor domainErrorDescriptor = new ErrorDescriptor().setErrorCode("domain.schema.resources.element.expression.parse.error").addProperties(
					new ClientProperty("expression", semanticLayerField.getExpression()),
					new ClientProperty("expressionPath", referencedTable.getPath())
			);
			if (e instanceof DomELParsingException) {
				RecognitionExceptionErrorBuilder reeBuilder = new RecognitionExceptionErrorBuilder();
				ErrorDescriptor domELDetailsErrorDescriptor = reeBuilder.build(e);
				domainErrorDescriptor.addDetails(domELDetailsErrorDescriptor);
			}

			wrappedException.setErrorDescriptor(domainErrorDescriptor);
			throw wrappedException;
		}
	}

	@Override
	protected String getLegacyElementTemplateName() {
		//nothing to do, we do not create it in toServer
		return null;
	}

	/**
	 * Reuses any join options, table reference list and join list already on the dataset and
	 * appends to them rather than replacing them.
	 */
	protected JdbcBaseDataSet fillJdbcBaseDataSet(JoinResourceGroupElement clientGroup, LegacySchemaContext options,
			JdbcBaseDataSet jdbcBaseDataSet, Map<String, List> tableNames, SchemaImpl legacySchema) {
		JoinOptions joinOptions = jdbcBaseDataSet.getJoinOptions();
		if (joinOptions == null) {
			joinOptions = new JoinOptions();
		}
		// Client join options override only the flags that are set; null values keep the existing
		// or default options.
		if (clientGroup.getJoinInfo() != null) {
			if (clientGroup.getJoinInfo().getIncludeAllDataIslandJoins() != null) {
				joinOptions.setIncludeAllDataIslandJoins(clientGroup.getJoinInfo().getIncludeAllDataIslandJoins());
			}
			if (clientGroup.getJoinInfo().getSuppressCircularJoins() != null) {
				joinOptions.setSuppressCircularJoins(clientGroup.getJoinInfo().getSuppressCircularJoins());
			}
		}
		jdbcBaseDataSet.setJoinOptions(joinOptions);
		List<TableRef> tableRefList = jdbcBaseDataSet.getTableRefList();
		if (tableRefList == null) {
			tableRefList = new ArrayList<>();
		}
		// Each table gets a reference whose alias equals its id; tables named in mandatoryTables
		// are marked to be always included.
		for (String tableId : tableNames.keySet()) {
			TableRef tableRef = new TableRef();
			tableRef.setTableId(tableId);
			tableRef.setTableAlias(tableId);
			if (clientGroup.getJoinInfo() != null && clientGroup.getJoinInfo().getMandatoryTables() != null && clientGroup.getJoinInfo().getMandatoryTables().contains(tableId)) {
				tableRef.setAlwaysIncludeTable(true);
			}
			tableRefList.add(tableRef);
		}
		jdbcBaseDataSet.setTableRefList(tableRefList);
		List<com.brirenex.commons.datarator.Join> joinList = jdbcBaseDataSet.getJoinList();
		if (joinList == null) {
			joinList = new ArrayList<>();
		}
		// A missing join info gives no joins. Each join's expression must be present, since its
		// text is read directly.
		List<Join> joins = clientGroup.getJoinInfo() != null ? clientGroup.getJoinInfo().getJoins() : new ArrayList<Join>();
		for (Join join : joins) {
			com.brirenex.commons.datarator.Join newJoin = new com.brirenex.commons.datarator.Join();
			newJoin.setLeft(join.getLeft());
			newJoin.setRight(join.getRight());
			newJoin.setType(join.getType());
			newJoin.setExpr(join.getExpression().getExpression());
			// Joins without a weight get LegacySchemaHelper.DEFAULT_WEIGHT.
			Integer weight = join.getWeight();
			if (weight != null) {
				newJoin.setWeight(weight);
			} else {
				newJoin.setWeight(LegacySchemaHelper.DEFAULT_WEIGHT);
			}
			joinList.add(newJoin);
		}
		jdbcBaseDataSet.setJoinList(joinList);
		return jdbcBaseDataSet;
	}
}
