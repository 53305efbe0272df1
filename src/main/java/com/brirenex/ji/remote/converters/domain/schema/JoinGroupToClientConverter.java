/*
 * Converts a legacy JDBC data set that joins tables into a client JoinResourceGroupElement.
 * toClient lets the base converter build the group, then attaches join info (joins, flags,
 * mandatory tables), renames the group to the data set id, and copies the data set filter minus
 * the parts that repeat per-table filters. Joins come from the legacy joined data set list, where
 * "and" conditions are split into one join per table pair, or otherwise from the plain join list.
 * getElements adds one reference per table alias plus the data set's own calculated fields, and
 * puts columns the schema cannot resolve into their table's group inside the shared resources
 * list.
 */
package com.brirenex.ji.remote.converters.domain.schema;

import com.brirenex.commons.datarator.AbstractGenericDataSet;
import com.brirenex.commons.datarator.ColumnInfo;
import com.brirenex.commons.datarator.TableRef;
import com.brirenex.commons.dataset.expr.ComparisonOperator;
import com.brirenex.commons.dataset.expr.Expression;
import com.brirenex.commons.dataset.expr.ExpressionList;
import com.brirenex.commons.dataset.expr.Literal;
import com.brirenex.commons.dataset.expr.LogicalOperator;
import com.brirenex.commons.dataset.expr.Operator;
import com.brirenex.commons.dataset.expr.Variable;
import com.brirenex.commons.semantic.FieldResource;
import com.brirenex.commons.semantic.ResourceObject;
import com.brirenex.commons.semantic.datasource.LegacySchemaHelper;
import com.brirenex.commons.semantic.dsimpl.JdbcBaseDataSet;
import com.brirenex.commons.semantic.dsimpl.JoinedDataSetReference;
import com.brirenex.commons.semantic.dsimpl.ResourceVariable;
import com.brirenex.commons.semantic.dsimpl.SemanticLayerField;
import com.brirenex.commons.semantic.impl.SchemaImpl;
import com.brirenex.commons.semantic.util.SemanticLayerExpressionsUtility;
import com.brirenex.jasperserver.dto.adhoc.query.el.ClientExpressionContainer;
import com.brirenex.jasperserver.dto.resources.domain.DomainSchemaHelper;
import com.brirenex.jasperserver.dto.resources.domain.GroupElement;
import com.brirenex.jasperserver.dto.resources.domain.Join;
import com.brirenex.jasperserver.dto.resources.domain.JoinInfo;
import com.brirenex.jasperserver.dto.resources.domain.JoinResourceGroupElement;
import com.brirenex.jasperserver.dto.resources.domain.ReferenceElement;
import com.brirenex.jasperserver.dto.resources.domain.ResourceElement;
import com.brirenex.jasperserver.dto.resources.domain.ResourceSingleElement;
import com.brirenex.jasperserver.dto.resources.domain.SchemaElement;
import com.brirenex.ji.remote.domel.ExpressionToClientConverter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Resource;

import org.antlr.v4.runtime.RecognitionException;
import org.springframework.stereotype.Component;

@Component
public class JoinGroupToClientConverter extends BaseGroupConverter<JdbcBaseDataSet, JoinResourceGroupElement> {

    @Resource
    protected ExpressionToClientConverter expressionToClientConverter;

    @Override
    public JoinResourceGroupElement toClient(JdbcBaseDataSet serverObject, ToClientSchemaGroupContext options) {
        // The base conversion runs first; the join info, name and filter set below are written
        // over its result.
        JoinResourceGroupElement join = super.toClient(serverObject, options);

        List<Join> joins = getJoins(serverObject, options);

        JoinInfo joinInfo = new JoinInfo()
                .setJoins(joins)
                .setIncludeAllDataIslandJoins(serverObject.isIncludeAllDataIslandJoins())
                .setSuppressCircularJoins(serverObject.isSuppressCircularJoins())
                .setMandatoryTables(getMandatoryTables(serverObject)
                );

        join.setJoinInfo(joinInfo);
        // Whatever name the base conversion set, the group is named by the data set id.
        join.setName(serverObject.getId());

        Expression joinFilterExpression;
        // Holds the string forms of filters that already belong to the joined tables, so the same
        // conditions can be removed from the join filter below.
        Set<String> referencedFilters = new HashSet<String>();

        // The resolver is cast to SchemaImpl; any other resolver type throws ClassCastException.
        SchemaImpl resourceResolver = (SchemaImpl) serverObject.getResourceResolver();
        for (String tableAlias : serverObject.getTableAliases()) {
            ResourceObject resourceObject = resourceResolver.getResourceObjectById(tableAlias);
            // Only aliases that resolve to a generic data set with its own filter contribute
            // strings here.
            if ((resourceObject instanceof AbstractGenericDataSet) &&
                    ((AbstractGenericDataSet) resourceObject).getFilter() != null) {
                referencedFilters.addAll(SemanticLayerExpressionsUtility.getRelatedTableFilterExpressions(
                        (AbstractGenericDataSet) resourceObject, tableAlias).keySet());
            }
        }

        // When the data set has no filter string, no filter expression is set on the group at all.
        if (serverObject.getFilterString() != null) {
            Expression filter = serverObject.getExpressionEvaluator().parseExpression(serverObject.getFilterString());

            // Stays null when the filter is a single expression whose text equals a table filter,
            // so the converter is then given null.
            joinFilterExpression = null;
            // Only a top-level "and" is split. For example, with operands A and B where A's text
            // matches a table filter, A is dropped and B alone becomes the join filter.
            if (filter instanceof LogicalOperator && "and".equals(((LogicalOperator) filter).getName())) {
                List<Expression> operands = ((LogicalOperator) filter).getOperands();
                // Operands are removed through the iterator, which avoids a
                // ConcurrentModificationException while looping over the same list.
                for (Iterator<Expression> operandsI = operands.iterator(); operandsI.hasNext(); ) {
                    Expression operand = operandsI.next();
                    String operandString = operand.toString();
                    // Strips the first and last character when the text starts with "(", so "(a =
                    // 1)" is also compared as "a = 1" against the table filter strings.
                    String operandWithoutParens = operandString.startsWith("(") ? operandString.substring(1, operandString.length() - 1) : operandString;
                    if (referencedFilters.contains(operandString) || referencedFilters.contains(operandWithoutParens)) {
                        operandsI.remove();
                    }
                }
                // With 0 operands left there is no filter, with 1 the lone operand is unwrapped,
                // and with more the original "and" expression is used.
                switch (operands.size()) {
                    case 0:
                        joinFilterExpression = null;
                        break;
                    case 1:
                        joinFilterExpression = operands.get(0);
                        break;
                    default:
                        joinFilterExpression = filter;
                        break;
                }
            } else if (!referencedFilters.contains(filter.toString())) {
                joinFilterExpression = filter;
            }

            join.setFilterExpression(expressionToClientConverter.toClient(joinFilterExpression, options.getExpressionConversionMode()));
        }

        return join;
    }

    /**
     * Each reference's join info supplies the expression and the join type. A comparison between
     * exactly two resource variables becomes one join whose left and right are the variables'
     * parent names, with the default weight. Any other comparison shape throws
     * IllegalStateException. An "and" expression is split by fillJoinsFromOldStyleComplexJoin, and
     * other expression kinds add no join.
     */
    protected List<Join> getJoinsFromLegacyNotation(List<JoinedDataSetReference> joinedDataSetList, ToClientSchemaGroupContext options) {
        // The size is only an initial capacity; a complex join can add several joins for one
        // reference.
        final List<Join> joins = new ArrayList<>(joinedDataSetList.size());

        for (JoinedDataSetReference joinedDataSetReference : joinedDataSetList) {
            com.brirenex.commons.dataset.expr.JoinInfo joinInfo = joinedDataSetReference.getJoinInfo();
            Expression joinExpression = joinInfo.getJoinExpression();
            String joinType = joinInfo.getJoinType();

            if (joinExpression instanceof ComparisonOperator) {
                List<Expression> operands = ((ComparisonOperator) joinExpression).getOperands();
                if (operands != null && operands.size() == 2 && operands.get(0) instanceof ResourceVariable && operands.get(1) instanceof ResourceVariable) {

                    // For a condition such as t1.id = t2.t1_id, the left table is "t1" and the
                    // right table is "t2".
                    String leftTable = ((Variable) operands.get(0)).getParent().toString();
                    String rightTable = ((Variable) operands.get(1)).getParent().toString();

                    joins.add(new Join()
                            .setExpression(expressionToClientConverter.toClient(joinExpression, options != null ? options.getExpressionConversionMode() : null))
                            .setWeight(LegacySchemaHelper.DEFAULT_WEIGHT)
                            .setLeft(leftTable)
                            .setRight(rightTable)
                            .setType(joinType)
                    );
                } else {
                    throw new IllegalStateException("Given expression " + joinExpression.toString() + " is not supported.");
                }

            } else if (joinExpression instanceof LogicalOperator && "and".equals(((LogicalOperator) joinExpression).getName())) {
                fillJoinsFromOldStyleComplexJoin(
                        (LogicalOperator) joinExpression,
                        joinedDataSetReference.getAlias(),
                        joinType,
                        joins);
            }
        }
        return joins;
    }

    /**
     * A mutable box that lets one combined join condition be shared by the join map and the
     * per-table lists, so an update made through either is seen by both.
     */
    private class ExpressionHolder {
        private Expression expression;

        private ExpressionHolder(Expression expression) {
            this.expression = expression;
        }

        private Expression getExpression() {
            return expression;
        }

        private void setExpression(Expression expression) {
            this.expression = expression;
        }
    }

    /**
     * Splits the "and" condition of the joined table rightTable into one join per other table and
     * appends them to joins. For example, "t1.a = t2.a and t1.b = t2.b and t3.c = t2.c and t2.f =
     * 1" gives join t1→t2 with "(t1.a = t2.a and t1.b = t2.b) and t2.f = 1" and join t3→t2 with
     * "t3.c = t2.c and t2.f = 1". Joins are appended in HashMap key order, so their order is not
     * fixed.
     */
    protected void fillJoinsFromOldStyleComplexJoin(LogicalOperator joinExpression, final String rightTable, final String joinType, List<Join> joins) {
        final Join joinTemplate = new Join()
                .setRight(rightTable)
                .setType(joinType)
                .setWeight(LegacySchemaHelper.DEFAULT_WEIGHT);
        List<Expression> literals = new ArrayList<>(); // expressions that contain either literal or field without two another fields join
        List<Expression> joinExpressions = joinExpression.getOperands();

        // Each lookup uses a fresh clone, so it finds an earlier entry only through Join's equals
        // and hashCode.
        Map<Join, ExpressionHolder> joinsMap = new HashMap<Join, ExpressionHolder>();

        Map<String, List<ExpressionHolder>> mainExpressionsByTables = new HashMap<String, List<ExpressionHolder>>();

        for (Expression currentExpression : joinExpressions) {
            // Each operand of the "and" is cast to Operator; any other kind throws
            // ClassCastException.
            List<Expression> operands = ((Operator) currentExpression).getOperands();
            // Conditions that do not have exactly two operands are ignored.
            if (operands != null && operands.size() == 2) {
                final Expression firstOperand = operands.get(0);
                final Expression secondOperand = operands.get(1);
                if (firstOperand instanceof ResourceVariable && secondOperand instanceof ResourceVariable) {
                    String firstTable = ((ResourceVariable) firstOperand).getParent().toString();
                    String secondTable = ((ResourceVariable) secondOperand).getParent().toString();
                    // Whichever side is not the joined table becomes left. If neither side is the
                    // joined table, the first operand's table is used.
                    String leftTable = rightTable.equals(firstTable) ? secondTable : firstTable;
                    Join join = joinTemplate.deepClone().setLeft(leftTable);

                    ExpressionHolder expressionHolder = joinsMap.get(join);
                    if (expressionHolder != null) {
                        // A further condition for the same table pair is ANDed onto the pair's
                        // existing expression.
                        expressionHolder.setExpression(andExpressions(expressionHolder.getExpression(), currentExpression));
                    } else { // there's no expression for join yet, use current one
                        expressionHolder = new ExpressionHolder(currentExpression);
                    }
                    joinsMap.put(join, expressionHolder);

                    // store link with both tables to store expressions combining with multiple table conditions
                    // left initial remote table does not have constant joins in SL, but constant fields in right join table not always present
                    List<ExpressionHolder> expressions = mainExpressionsByTables.get(rightTable);
                    if (expressions == null) {
                        expressions = new ArrayList<>();
                        mainExpressionsByTables.put(rightTable, expressions);
                    }
                    // ExpressionHolder does not override equals, so contains checks identity. This
                    // keeps one holder from being listed twice when a pair has several conditions.
                    if (!expressions.contains(expressionHolder)) {
                        expressions.add(expressionHolder);
                    }
                    expressions = mainExpressionsByTables.get(leftTable);
                    if (expressions == null) {
                        expressions = new ArrayList<>();
                        mainExpressionsByTables.put(leftTable, expressions);
                    }
                    if (!expressions.contains(expressionHolder)) {
                        expressions.add(expressionHolder);
                    }
                } else if (firstOperand instanceof Literal || secondOperand instanceof Literal
                        || firstOperand instanceof ExpressionList || secondOperand instanceof ExpressionList) {
                    // Conditions against a literal or a list, such as t2.f = 1, are kept for the
                    // second pass. Conditions that match neither case are dropped.
                    literals.add(currentExpression);
                }
            }
        }

        // Literal conditions are applied only after all pairs are collected, so each one reaches
        // every join touching its table, whatever its position in the "and".
        if (!literals.isEmpty()) {
            for (Expression literalExpression : literals) {
                List<Expression> operands = ((Operator) literalExpression).getOperands();
                String tableAlias;
                Expression firstOperator = operands.get(0);
                Expression secondOperator = operands.get(1);
                // If the first operand is not a Variable, the second one is cast to Variable and
                // supplies the table alias.
                if (firstOperator instanceof Variable) {
                    tableAlias = ((Variable) firstOperator).getParent().toString();
                } else {
                    tableAlias = ((Variable) secondOperator).getParent().toString();
                }

                List<ExpressionHolder> expressionHolders = mainExpressionsByTables.get(tableAlias);
                // A literal condition on a table that appears in no two-table condition adds
                // nothing.
                if (expressionHolders != null) {
                    for (ExpressionHolder expressionHolder : expressionHolders) {
                        expressionHolder.setExpression(andExpressions(expressionHolder.getExpression(), literalExpression));
                    }
                }
            }
        }

        for (Join join : joinsMap.keySet()) {
            // The conversion mode is null here, unlike in the simple comparison path of
            // getJoinsFromLegacyNotation.
            ClientExpressionContainer clientExpression = expressionToClientConverter.toClient(joinsMap.get(join).getExpression(), null);
            joins.add(join.setExpression(clientExpression));
        }
    }

    /**
     * Builds client joins from the legacy joined data set list if present,
     * otherwise from the data set join list
     */
    protected List<Join> getJoins(JdbcBaseDataSet serverObject, ToClientSchemaGroupContext options) {
        // A raw cast is used to view the legacy list as JoinedDataSetReference entries.
        List<JoinedDataSetReference> joinedDataSetList = (List) serverObject.getJoinedDataSetList();

        List<Join> joins = new ArrayList<>();
        // A non-empty legacy list wins and the join list is then ignored. If both are empty, an
        // empty list is returned, not null.
        if (joinedDataSetList != null && !joinedDataSetList.isEmpty()) {
            joins = getJoinsFromLegacyNotation(joinedDataSetList, options);
        } else {
            List<com.brirenex.commons.datarator.Join> joinList = serverObject.getJoinList();
            if (joinList != null && !joinList.isEmpty()) {
                for (com.brirenex.commons.datarator.Join join : joinList) {
                    final String leftTableAlias = join.getLeft();
                    final String rightTableAlias = join.getRight();

                    final Integer weight = join.getWeight();
                    final String type = join.getType();

                    // A previously parsed expression is reused. Otherwise the text is parsed and
                    // cached back on the legacy join, so later conversions skip parsing.
                    Expression expression = join.getParsedExpr();
                    if (expression == null) {
                        try {
                            expression = serverObject.getExpressionEvaluator().parseExpression(join.getExpr());
                            join.setParsedExpr(expression);
                        } catch (RecognitionException e) {
                            // ANTLR recognition errors pass through unchanged; any other failure
                            // is wrapped together with the join text.
                            throw e;
                        } catch (Exception e) {
                            throw new IllegalArgumentException("exception parsing join string '" + join.getExpr() + "'", e);
                        }
                    }

                    ExpressionToClientConverter.Mode expressionConversionMode = options != null ? options.getExpressionConversionMode() : null;
                    joins.add(
                            new Join()
                                    .setExpression(expressionToClientConverter.toClient(expression, expressionConversionMode))
                                    .setLeft(leftTableAlias)
                                    .setRight(rightTableAlias)
                                    .setType(type)
                                    .setWeight(weight));
                }
            }
        }
        return joins;
    }

    protected Expression andExpressions(Expression first, Expression second) {
        LogicalOperator logicalOperator = new LogicalOperator();
        logicalOperator.setName("and");
        ArrayList<Expression> operands = new ArrayList<Expression>();
        operands.add(first);
        operands.add(second);
        logicalOperator.setOperands(operands);
        return logicalOperator;
    }

    /**
     * Returns null rather than an empty list when there are no always-include table references, so
     * the join info then gets null mandatory tables.
     */
    protected List<String> getMandatoryTables(JdbcBaseDataSet baseDataSet) {
        List<String> mandatoryTables = null;
        List<TableRef> references = baseDataSet.getAlwaysIncludeTableRefList();
        if (references != null && references.size() > 0) {
            mandatoryTables = new ArrayList<>();
            for (TableRef reference : references) {
                mandatoryTables.add(reference.getTableAlias());
            }
        }
        return mandatoryTables;
    }

    @Override
    protected List<SchemaElement> getElements(JdbcBaseDataSet baseDataSet, ToClientSchemaGroupContext options) {
        // References come first, then calculated fields. References come from a HashSet, so their
        // order is not the table alias order.
        Set<ReferenceElement> references = buildReferences(baseDataSet, options);
        List<SchemaElement> elements = new ArrayList<>(references);

        List<ColumnInfo> columnInfoList = baseDataSet.getColumnInfoList();
        // The column list is iterated directly, so it must not be null.
        for (ColumnInfo columnInfo : columnInfoList) {
            String expression = columnInfo.getExpression();
            String name = columnInfo.getName();

            if (name != null) {
                // A column is kept as a calculated field of this group only if it is a
                // SemanticLayerField with a non-empty expression and a name without a dot. For
                // example, "total" qualifies but "t1.amount" does not.
                if (columnInfo instanceof SemanticLayerField && expression != null && !expression.isEmpty() && !name.contains(".")) {
                    elements.add(
                            singleElementConverter.fromLegacyElement((SemanticLayerField) columnInfo)
                    );
                } else if (baseDataSet.getResourceResolver().getResourceObjectById(name) == null
                        && columnInfo instanceof FieldResource) {
                    fixMissingColumn((FieldResource) columnInfo, (SchemaImpl) baseDataSet.getResourceResolver(), options);
                }
            }
        }

        return elements;
    }

    /**
     * Needs an id containing a dot: "t1.amount" gives container "t1" and column "amount". Without
     * a dot, lastIndexOf returns -1 and substring throws.
     */
    protected void fixMissingColumn(FieldResource missingColumn, SchemaImpl schema, ToClientSchemaGroupContext options) {
        List<ResourceElement> resources = options.getResources();
        String missingColumnId = missingColumn.getId();

        String containerClientReference = LegacySchemaResourceReferenceHelper.toClientResourceReference(
                missingColumnId.substring(0, missingColumnId.lastIndexOf(".")),
                schema,
                options.getDataSourceName(),
                resources);

        ResourceSingleElement clientColumn = singleElementConverter.fromLegacyElement(missingColumn);
        String clientColumnName = clientColumn.getName();
        // Keeps the text after the last dot; with no dot, the index is 0 and the whole name stays.
        clientColumn.setName(clientColumnName.substring(clientColumnName.lastIndexOf(".") + 1));

        SchemaElement resourceElement = DomainSchemaHelper.findResourceElement(containerClientReference, resources);
        // The column is added only when the container reference resolves to a group element;
        // otherwise it is not placed anywhere.
        if (resourceElement instanceof GroupElement) {
            GroupElement<SchemaElement, SchemaElement> groupElement = (GroupElement<SchemaElement, SchemaElement>) resourceElement;
            List<SchemaElement> elements = groupElement.getElements();
            if (elements == null) {
                elements = new ArrayList<SchemaElement>();
                groupElement.setElements(elements);
            }
            // contains relies on the element's equals, so an equal column is not added twice to
            // the same group.
            if (!elements.contains(clientColumn)) {
                elements.add(clientColumn);
            }
        }
    }

    /**
     * Builds one reference per table alias, named by the alias and pointing at the client path of
     * that table's resource. Duplicates collapse through ReferenceElement's equals and hashCode.
     */
    protected Set<ReferenceElement> buildReferences(JdbcBaseDataSet baseDataSet, ToClientSchemaGroupContext options) {
        Set<ReferenceElement> references = new HashSet<>();

        for (String currentTableAlias : baseDataSet.getTableAliases()) {
            String resourceReferencePath = LegacySchemaResourceReferenceHelper.toClientResourceReference(
                    currentTableAlias,
                    (SchemaImpl) baseDataSet.getResourceResolver(),
                    options.getDataSourceName(),
                    options.getResources());

            references.add(new ReferenceElement().setName(currentTableAlias).setReferencePath(resourceReferencePath));
        }

        return references;
    }

    @Override
    protected String getLegacyElementTemplateName() {
        return "jdbcTableTemplate";
    }
}
