/*
 * Builds one SQL query for a grouped semantic data set by emitting a separate select for every
 * combination of kept row groups and kept column groups, then joining them with UNION ALL. getSQL
 * drives the work: it splits the groups by orientation, calls getIndividualGroupBySQL for each
 * combination, and wraps the pieces in limit and ORDER BY text. Every piece is written through the
 * one shared SQLGenerator, whose alias map, select-statement context and text are set and reset
 * between steps, so calls must not interleave. Fields of dropped groups become null placeholders,
 * and the discriminator column records which grouping a row came from.
 */
package com.brirenex.commons.semantic.dsimpl;

import com.brirenex.commons.datarator.ColumnInfo;
import com.brirenex.commons.dataset.GenericDataSet;
import com.brirenex.commons.dataset.GroupDefinition;
import com.brirenex.commons.dataset.expr.Expression;
import com.brirenex.commons.dataset.expr.ExpressionFactory;
import com.brirenex.commons.dataset.expr.ObjectType;
import com.brirenex.commons.dataset.expr.Operator;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class UnionSQLGenerator {
    private static final Log log = LogFactory.getLog(UnionSQLGenerator.class);
    /**
     * Shared generator: each piece is written into it between init and done, so its state is
     * reused piece after piece.
     */
    private SQLGenerator sqlGenerator;

    public UnionSQLGenerator(SQLGenerator generator) {
        sqlGenerator = generator;
    }

    public String getSQL(Map<String, ColumnInfo> aliasMap) {
        // Stored on the shared generator before any piece is generated, so every piece sees the
        // same alias map.
        sqlGenerator.fieldAliasMap = aliasMap;

        ArrayList<GroupDefinition> rowGroup = new ArrayList<GroupDefinition>();
        ArrayList<GroupDefinition> colGroup = new ArrayList<GroupDefinition>();
        for (GroupDefinition gd: sqlGenerator.getDataSet().getGroupList()) {
            // Only COLUMN_GROUP goes to the column side; every other orientation, chart groups
            // included, is handled as a row group here.
            if(gd.getGroupOrientation() ==  GroupDefinition.GroupOrientation.COLUMN_GROUP) {
                colGroup.add(gd);
            } else {
                rowGroup.add(gd);
            }
        }

        int rowGroupSize = rowGroup.size();
        int colGroupSize = colGroup.size();

        // One slot for each count of kept row groups (0 to r) times each count of kept column
        // groups (0 to c); with 2 row groups and 1 column group that is 3 x 2 = 6 statements.
        String[] sqlStatements = new String[(rowGroupSize+1) * (colGroupSize+1)];
        int k = 0;
        ArrayList<GroupDefinition> unusedRowGroupDef = new ArrayList<GroupDefinition>();
        // The outer loop drops the innermost row group after each pass, and the inner loop drops
        // the innermost column group after each statement. For rows R1,R2 and column C1 the
        // groupings come out as (R1,R2,C1), (R1,R2), (R1,C1), (R1), (C1), (), so slot 0 always
        // holds the full grouping.
        for (int i=0; i <= rowGroupSize; i++) {
            // copy colGroup
            ArrayList<GroupDefinition> colGroupTmp = (ArrayList)colGroup.clone();
            // Column groups restart in full on each row pass, while dropped row groups carry over
            // through unusedRowGroupDef.
            ArrayList<GroupDefinition> unusedColGroupTmp = new ArrayList<GroupDefinition>();
            for (int j=0; j <= colGroupSize; j++) {
                // Kept row groups come first, then kept column groups, which fixes the order of
                // the group by list.
                ArrayList<GroupDefinition> groupDef = (ArrayList)rowGroup.clone();
                // Groups dropped so far; their fields are rendered as null placeholders in this
                // piece.
                ArrayList<GroupDefinition> unusedGroupDef = (ArrayList)unusedRowGroupDef.clone();
                for (GroupDefinition tmpDef : colGroupTmp) {
                    groupDef.add(tmpDef);
                }

                for (GroupDefinition tmpDef : unusedColGroupTmp) {
                    unusedGroupDef.add(tmpDef);
                }
                sqlStatements[k++] = getIndividualGroupBySQL(aliasMap, groupDef, unusedGroupDef);
                // On the last inner pass the list is already empty, so nothing is moved.
                if(colGroupTmp.size() > 0) {
                    unusedColGroupTmp.add(colGroupTmp.get(colGroupTmp.size()-1));
                    colGroupTmp.remove(colGroupTmp.size()-1);
                }
            }
            if (rowGroup.size() > 0) {
                unusedRowGroupDef.add(rowGroup.get(rowGroup.size() -1));
                rowGroup.remove(rowGroup.size() -1);
            }
        }

        StringBuilder result = new StringBuilder();
        // Limit text is requested at four positions; a position that yields null adds nothing.
        appendLimitSQL(result, SQLGenerator.LimitPosition.AT_BEGINNING);
        appendLimitSQL(result, SQLGenerator.LimitPosition.AT_BEGINNING_OF_UNION);
        result.append(sqlStatements[0]);

        // When any CHART_GROUP is present, only the full-grouping statement is emitted and the
        // other generated pieces are left out.
        if(appendSubQuery(sqlGenerator.getDataSet().getGroupList())) {
                for (int i=1; i < sqlStatements.length; i++) {
                    result.append("\nUNION ALL\n");
                    result.append(sqlStatements[i]);
                }
        }

        appendLimitSQL(result, SQLGenerator.LimitPosition.BEFORE_ORDER_BY_OF_UNION);

        // add ORDER BY
        sqlGenerator.setSelectStatementContext(SQLGenerator.SelectStatementContext.IN_ORDER_BY_CLAUSE);
        // The ORDER BY covers the whole union, so it comes after all pieces and uses the order-by
        // context set just above.
        String orderSQL = sqlGenerator.getOrderBySQL(sqlGenerator.getDataSet());
        if (orderSQL.length() > 0) {
            result.append(orderSQL);
            result.append("\n");
        }

        appendLimitSQL(result, SQLGenerator.LimitPosition.AT_END);

        log.debug("UNION SQL = \n"+result.toString());

        return result.toString();
    }

    private void appendLimitSQL(StringBuilder result, SQLGenerator.LimitPosition position) {
        String limitSQL = sqlGenerator.getLimitSQL(position);
        if (limitSQL != null)
            result.append(limitSQL);
    }

    /**
     * Renders one select for the given kept groups. It outputs one field per alias in the map's
     * key order, then the data set's table, joins and filter, then a group by over groupDef. The
     * shared generator is initialised at the start and released with done after its text is read.
     */
    private String getIndividualGroupBySQL(Map<String, ColumnInfo> aliasMap,
                                           List<GroupDefinition> groupDef, List<GroupDefinition> unusedGroupDef) {
        sqlGenerator.init();

        sqlGenerator.append("select ");
        sqlGenerator.setSelectStatementContext(SQLGenerator.SelectStatementContext.IN_FIELD_LIST);

        // add field list

        boolean first = true;
        // Each alias becomes one select column, with a separator before every one but the first;
        // all pieces iterate the same map, so their columns line up for the union.
        for (String alias: aliasMap.keySet()) {
            if (first) {
                first = false;
            } else {
                sqlGenerator.append(", ");
                sqlGenerator.newline();
            }

            // Discriminator and dropped-group fields get substituted SQL; null means render the
            // field normally. Map values must be SemanticLayerField.
            String fieldSQL = substituteFieldValueForUnusedGroup(alias, (SemanticLayerField)aliasMap.get(alias),
                    groupDef, unusedGroupDef);
            if (fieldSQL == null) {
                fieldSQL = sqlGenerator.getSQL((SemanticLayerField)aliasMap.get(alias), true);
            }

            sqlGenerator.append(fieldSQL);

            String aliasSQL = sqlGenerator.getSqlDialect().quoteIdentifier(alias);
            // The alias is left off when the field SQL already equals the quoted alias, avoiding
            // text of the form x as x.
            if (! aliasSQL.equals(fieldSQL)) {
                sqlGenerator.append(" as " + aliasSQL);
            }
        }

        sqlGenerator.newline();

        // add table
        sqlGenerator.append("from " +
                sqlGenerator.getTableSQL(sqlGenerator.getDataSet()));
        // The context moves to the from clause only after the table text is appended, so the joins
        // below are rendered under it.
        sqlGenerator.setSelectStatementContext(SQLGenerator.SelectStatementContext.IN_FROM_CLAUSE);
        sqlGenerator.newline();

        // add joins
        for (GenericDataSet jds: sqlGenerator.getDataSet().getJoinedDataSetList()) {
            sqlGenerator.join((JdbcBaseDataSet) jds);
        }

        // filter expression
        if (sqlGenerator.getDataSet().getFilter() != null) {
            sqlGenerator.append("where ");

            sqlGenerator.setSelectStatementContext(SQLGenerator.SelectStatementContext.IN_WHERE_CLAUSE);

            sqlGenerator.walk(sqlGenerator.getDataSet().getFilter());
            sqlGenerator.newline();
        }

        // Set even when there are no groups and the clause ends up empty.
        sqlGenerator.setSelectStatementContext(SQLGenerator.SelectStatementContext.IN_GROUP_BY_CLAUSE);
        // get group by
        String groupSQL = getGroupBySQL(groupDef);
        if (groupSQL.length() > 0) {
            sqlGenerator.append(groupSQL);
            sqlGenerator.newline();
        }

        String result = sqlGenerator.toString();
        // The text is read before done releases the generator.
        sqlGenerator.done();
        return result;
    }

    /**
     * A union query applies only when there is at least one group and none has orientation NONE:
     * groups (ROW_GROUP, COLUMN_GROUP) give true, and adding any NONE group gives false.
     */
    protected static boolean doUnionQuery (JdbcBaseDataSet dataSet) {
        if (dataSet.getGroupList().size() == 0)
            return false;

        // if any group orientation is none, then let it be.
        for (GroupDefinition groupDefinition: dataSet.getGroupList()) {
            if (groupDefinition.getGroupOrientation() == GroupDefinition.GroupOrientation.NONE)
                return false;
        }

        return true;
    }

    /**
     * True when no group is a CHART_GROUP; this decides whether union pieces after the first are
     * appended.
     */
    private boolean appendSubQuery(List<GroupDefinition> groupDef) {
        for(GroupDefinition groupDefinition: groupDef) {
            if(groupDefinition.getGroupOrientation() == GroupDefinition.GroupOrientation.CHART_GROUP) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns replacement SQL for one select field, or null to keep the field's own SQL.
     */
    private String substituteFieldValueForUnusedGroup(String alias, SemanticLayerField field,
                                                      List<GroupDefinition> groupDef, List<GroupDefinition> unusedGroupDef) {
        String discriminatorColumnName = sqlGenerator.getDataSet().getDiscriminatorColumnName();
        if (alias.equals(discriminatorColumnName)) {
            String sep = "|";

            // The discriminator value is the row count and the column count of the kept groups,
            // joined by "|" and quoted as a string. Kept (R1, C1) gives 1|1 and the empty grouping
            // gives 0|0; any orientation other than ROW_GROUP adds to the column count.
            int rowGroupLevel = 0;
            int colGroupLevel = 0;
            for (GroupDefinition gpDef: groupDef) {
                if (gpDef.getGroupOrientation() == GroupDefinition.GroupOrientation.ROW_GROUP)  {
                    rowGroupLevel++;
                } else {
                    colGroupLevel++;
                }
            }

            return sqlGenerator.getSqlDialect().quote(rowGroupLevel + sep + colGroupLevel, Dialect.Datatype.String);
        }

        String nullValue =  createNULLPlaceHolder(field.getObjectType());

        // A field whose name matches the column of a dropped group is replaced by a typed null
        // placeholder, so the piece still has that column.
        for (GroupDefinition gpDef: unusedGroupDef) {
            if (gpDef.getColumnName().equals(field.getName())) {
                return nullValue;
            }
        }
        return null;
    }

    /**
     * An empty list yields an empty string, which callers test to skip the clause; groups a and b
     * give "group by a, b".
     */
    protected String getGroupBySQL(List<GroupDefinition> groupDefinitions) {
        StringBuilder sb = new StringBuilder();
        boolean first = true;
        for(GroupDefinition gd: groupDefinitions) {
            if (first) {
                sb.append("group by ");
            } else {
                sb.append(", ");
            }
            first = false;
            sb.append(getGroupByFieldSQL(gd, true));
        }
        return sb.toString();
    }

    /**
     * An explicit group-by expression takes priority over the plain column.
     */
    protected String getGroupByFieldSQL(GroupDefinition group, boolean inlineExpr) {
        String groupExpression = group.getGroupByExpression();
        if (groupExpression != null) {
            return evaluateExpression(groupExpression, inlineExpr);
        }
        return sqlGenerator.getFieldSQL(group.getColumnName(), inlineExpr);
    }

    private String evaluateExpression(String exp, boolean inlineExpr) {
        // Rendered through a clone of the generator instead of the shared one, which is in the
        // middle of a piece.
        SQLGenerator g = (SQLGenerator) sqlGenerator.clone();
        try {
            Expression expression = sqlGenerator.getDataSet().getExpressionEvaluator().parseExpression(exp);
            return g.getSQL(expression, inlineExpr);
        } catch (Exception e) {
            e.printStackTrace();
            // Any parse or render failure is rethrown as IllegalArgumentException carrying the
            // expression text.
            throw new IllegalArgumentException("exception parsing field expression string '" + exp + "'", e);
        }
    }

    /**
     * Builds a call to addNULLPlaceHolder with the field type's name as a string literal, and
     * renders it inline through a clone of the generator.
     */
    private String createNULLPlaceHolder(ObjectType objectType) {
        ExpressionFactory factory = sqlGenerator.getDataSet().getExpressionEvaluator().getExpressionFactory();
        Operator func = factory.getFunction("addNULLPlaceHolder");
        func.addOperand(factory.getLiteral(objectType.getType(), ObjectType.STRING));

        SQLGenerator g = (SQLGenerator) sqlGenerator.clone();
        return g.getSQL(func, true);
    }
}
