/*
 * Builds SQL select statements and SQL fragments for a JDBC dataset by walking expression trees:
 * ExpressionWalker hands each node to the overridden comparison, arithmetic, in, literal, logical,
 * variable and substitution callbacks, and each callback appends text to a shared buffer.
 * getSQL(Map) writes a whole statement in a fixed order: row-limit snippets, field list, from
 * clause, joins, where, group by, order by, and a trailing limit. As it goes it moves
 * selectStatementContext forward, and that context decides whether boolean field expressions are
 * wrapped. Nested fragments such as field expressions, function arguments and lists are rendered
 * by clones that get their own fresh buffer. Generation reads the dialect, function templates,
 * table alias map, data set and Groovy runner supplied through the setters.
 */
package com.brirenex.commons.semantic.dsimpl;

import com.brirenex.commons.datarator.ColumnInfo;
import com.brirenex.commons.datarator.TableRef;
import com.brirenex.commons.dataset.GenericDataSet;
import com.brirenex.commons.dataset.GroupDefinition;
import com.brirenex.commons.dataset.SortColumn;
import com.brirenex.commons.dataset.expr.ArithmeticOperator;
import com.brirenex.commons.dataset.expr.ComparisonOperator;
import com.brirenex.commons.dataset.expr.Expression;
import com.brirenex.commons.dataset.expr.ExpressionEvaluator;
import com.brirenex.commons.dataset.expr.ExpressionFactory;
import com.brirenex.commons.dataset.expr.ExpressionList;
import com.brirenex.commons.dataset.expr.ExpressionWalker;
import com.brirenex.commons.dataset.expr.In;
import com.brirenex.commons.dataset.expr.JoinInfo;
import com.brirenex.commons.dataset.expr.Literal;
import com.brirenex.commons.dataset.expr.LogicalOperator;
import com.brirenex.commons.dataset.expr.ObjectType;
import com.brirenex.commons.dataset.expr.Operator;
import com.brirenex.commons.dataset.expr.ParameterVariable;
import com.brirenex.commons.dataset.expr.Range;
import com.brirenex.commons.dataset.expr.SubstitutionVariable;
import com.brirenex.commons.dataset.expr.Variable;
import com.brirenex.commons.groovy.ScriptRunner;
import com.brirenex.jasperserver.api.JSExceptionWrapper;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import net.sf.jasperreports.engine.util.JRQueryChunkHandler;
import net.sf.jasperreports.engine.util.JRQueryParser;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * SQLGenerator generates the SQL for all of the various JDBC datasets,
 * based on the execution of the ExpressionWalker to, erm, walk
 * expressions.
 */
public class SQLGenerator extends ExpressionWalker {

    /**
     * Points in a statement where a dialect-specific row-limit snippet from limitSQLMap can be
     * inserted; getSQL(Map) asks for AT_BEGINNING, BEFORE_FIELD_LIST and AT_END, and NONE is the
     * initial value of limitPosition.
     */
    public enum LimitPosition {
        AT_BEGINNING,
        BEFORE_FIELD_LIST,
        AT_END,
        AT_BEGINNING_OF_UNION,
        BEFORE_ORDER_BY_OF_UNION,
        NONE
    }

    /**
     * The maximum number of members in one generated IN list; longer lists are split into several INs joined by OR.
     */
    private int limit = 1000;

    /**
     * Token inside a limit snippet that getLimitSQL replaces with the dataset's maximum row count.
     */
    public static final String LIMIT_PLACEHOLDER = "_row_limit_";
    /**
     * Name of the operator fetched from the expression evaluator to wrap a boolean field
     * expression when it appears in the field list, group by or order by clause.
     */
    public static final String WRAP_BOOLEAN_EXPRESSION = "wrapBooleanExpression";
    public static final String USE_DEFAULT_DB_CASE_FOR_IDS = "USE_DEFAULT_DB_CASE_FOR_IDS";
    public static final String LEAVE_ORIGINAL_CASE_FOR_IDS = "LEAVE_ORIGINAL_CASE_FOR_IDS";

    private static final Log log = LogFactory.getLog(SQLGenerator.class);

    /**
     * Supplies identifier and literal quoting and the maximum identifier length; null until
     * setSqlDialect is called, and most rendering paths call it.
     */
    private Dialect sqlDialect = null;

    /**
     * Output buffer of the current generation. init replaces it, toString reads it and done sets
     * it to null, so anything appended after done and before the next init fails.
     */
    private StringBuffer sql = new StringBuffer();
    /**
     * Groovy templates keyed by operator definition name, and also by literal object type name for
     * cast wrapping. hasFunction and literal read this map without a null check, so it must be set
     * before any rendering.
     */
    private Map<String, String> functionTemplates;
    /**
     * Maps each original table alias to the alias written into SQL, as built by
     * createTableAliasesMapping; getTableSQLForAliasTableName and the query-dataset getTableSQL
     * call containsKey on it directly.
     */
    private Map<String, String> tableAliasesMap;

    /**
     * Maps the SQL column aliases to their fields, so that fields can be referred to by alias in the order by clause
     */
    Map<String, ColumnInfo> fieldAliasMap;
    /**
     * Runs the function templates in generateSQLForFunction.
     */
    private ScriptRunner groovyRunner;
    /**
     * Set by getSQL(Expression, boolean) and passed on when clones render function arguments and
     * template results.
     */
    private boolean inlineExpr;

    /**
     * Source of fields, filter, joins, groups, sort columns, parameter values and the expression
     * evaluator for every rendering step.
     */
    private JdbcBaseDataSet dataSet;
    /**
     * Charset used to measure identifier lengths in bytes when aliases are cut by bytes.
     */
    private static final String ENCODING = "UTF-8";

    /**
     * Only stored and returned through its accessors in this class.
     */
    private LimitPosition limitPosition = LimitPosition.NONE;

    private String limitKeyword = null;

    /**
     * Chooses character-based or byte-based alias cutting in getAliasMapping; it is unboxed there,
     * so it must be set before that call.
     */
    private Boolean dbIdentifiersLimitInChars;

    /**
     * When true, decimal literals are quoted from the literal's string form instead of its raw
     * value.
     */
    private boolean usePlainStringForDecimal = false;

    /**
     * Each snippet is appended at its position after LIMIT_PLACEHOLDER is replaced; a position
     * with no entry adds nothing.
     */
    private Map<LimitPosition, String> limitSQLMap = new HashMap<LimitPosition, String>(); // key: LimitPosition, value: SQL snippet

    /**
     * Set to true when getSQL(Map) hands a union query to UnionSQLGenerator; from then on limit
     * adds nothing for this instance.
     */
    private boolean doUnion = false;

    /**
     * When false, a comparison against a boolean literal is always written out in full.
     */
    private boolean booleanOptimizeable = true;

    /**
     * Sometimes SQL differs based on what kind of clause the generated SQL is located in.
     * The generator is initialized to NONE, and every time the doSQL enters a select statement
     * context it sets the context to the correct type (eg, IN_GROUP_BY_CLAUSE).  <p/> Right now
     * this is only used for boolean expressions of fields.  If the selectStatementContext is
     * IN_FIELD_LIST, IN_GROUP_BY_CLAUSE or IN_ORDER_BY_CLAUSE, then a boolean expression will be
     * wrapped by the wrapBooleanExpression function; otherwise it will be generated as a plain
     * boolean condition.
     */

    protected enum SelectStatementContext {
        NONE, IN_FIELD_LIST, IN_FROM_CLAUSE, IN_WHERE_CLAUSE, IN_GROUP_BY_CLAUSE, IN_ORDER_BY_CLAUSE
    }

    /**
     * getSQL(Map) moves this forward clause by clause and does not reset it at the end, so after a
     * full statement it stays at IN_ORDER_BY_CLAUSE.
     */
    private SelectStatementContext selectStatementContext = SelectStatementContext.NONE;


    /**
     * Maps comparison operator names to SQL symbols; comparison() looks up the operator's name
     * here, so notEqual is written as "!=".
     */
    private static Map<String, String> comparisonOpMap;

    private static Map<String, String> arithmeticOpMap;

    /**
     * Maps JoinInfo join type names to SQL join keywords. A type missing from this map is looked
     * up as null and concatenated as "null join".
     */
    private static Map<String, String> joinMap;

    static {
        // Fills the three lookup tables once when the class loads; they are read-only afterwards.
        comparisonOpMap = new HashMap<String, String>();
        comparisonOpMap.put("equals", "=");
        comparisonOpMap.put("notEqual", "!=");
        comparisonOpMap.put("less", "<");
        comparisonOpMap.put("lessOrEqual", "<=");
        comparisonOpMap.put("greater", ">");
        comparisonOpMap.put("greaterOrEqual", ">=");

        arithmeticOpMap = new HashMap<String, String>();
        arithmeticOpMap.put("add", "+");
        arithmeticOpMap.put("subtract", "-");
        arithmeticOpMap.put("multiply", "*");
        arithmeticOpMap.put("divide", "/");

        joinMap = new HashMap<String, String>();
        joinMap.put("inner", "inner");
        joinMap.put("leftOuter", "left outer");
        joinMap.put("rightOuter", "right outer");
        joinMap.put("fullOuter", "full outer");
    }

  /**
   * If our dataSet instance involves a wrapped query, then we need to use the database's default
   * case for identifiers.
   */
  public void determineDefaultCaseForIds(){
    // A query dataset at the top level or among the joined datasets switches the dialect to the
    // database's default identifier case.
    if (dataSetHasWrappedQuery()) {
      sqlDialect.useDefaultCaseForIds();
    }
  }

    /**
     * Returns true only in the field list, group by and order by clauses. In the where clause,
     * from clause and NONE it returns false, so a boolean expression is emitted as a plain
     * condition.
     */
    private boolean wrapBooleanExpression() {
        switch (selectStatementContext) {
            case IN_FIELD_LIST:
            case IN_GROUP_BY_CLAUSE:
            case IN_ORDER_BY_CLAUSE:
                return true;
        }
        return false;
    }

    /**
     * Builds the complete select statement. Fields are written in sorted alias order, each
     * followed by "as alias" unless the quoted alias equals the rendered field. Union queries are
     * handed to a UnionSQLGenerator built from this instance after doUnion is set. The buffer is
     * reset at the start and released at the end.
     */
    public String getSQL(Map<String, ColumnInfo> aliasMap) {

        if (UnionSQLGenerator.doUnionQuery(getDataSet())) {
            doUnion = true;
            return new UnionSQLGenerator(this).getSQL(aliasMap);
        }
        this.fieldAliasMap = aliasMap;
        init();
        // The AT_BEGINNING snippet goes before "select" and BEFORE_FIELD_LIST goes right after it,
        // so dialects that put the limit at either spot are served.
        limit(LimitPosition.AT_BEGINNING);
        append("select ");
        // The context has to be IN_FIELD_LIST before any field is rendered, so that boolean field
        // expressions pass through wrapBooleanExpression.
        selectStatementContext = SelectStatementContext.IN_FIELD_LIST;
        limit(LimitPosition.BEFORE_FIELD_LIST);

        // get all aliases in sorted Order
        SortedSet<String> keys = new TreeSet<String>(aliasMap.keySet());

        // A separator and line break go before every field except the first.
        boolean first = true;
        for (String alias : keys) {
            if (first) {
                first = false;
            } else {
                append(", ");
                newline();
            }
            // The discriminator column gets a constant; every other alias is rendered from its
            // field with inline expressions.
            String fieldSQL = substituteFieldValueForUnusedGroup(alias);
            if (fieldSQL == null) {
                fieldSQL = getSQL((SemanticLayerField) aliasMap.get(alias), true);
            }
            append(fieldSQL);
            String aliasSQL = getSqlDialect().quoteIdentifier(alias);
            // Example: a plain column whose quoted name equals its quoted alias is written once,
            // with no "as".
            if (!aliasSQL.equals(fieldSQL)) {
                append(" as " + aliasSQL);
            }
        }
        newline();
        // The from clause names the top dataset; the context is switched after appending it, and
        // joins follow directly so they sit inside the from clause.
        append("from " + getTableSQL(getDataSet()));
        selectStatementContext = SelectStatementContext.IN_FROM_CLAUSE;
        newline();
        doJoins();

        // The where clause is written only when the dataset has a filter, and the filter is walked
        // as an unwrapped condition.
        if (getDataSet().getFilter() != null) {
            append("where ");
            selectStatementContext = SelectStatementContext.IN_WHERE_CLAUSE;
            walk(getDataSet().getFilter());
            newline();
        }
        // Group by and order by each produce an empty string when there is nothing to write, and
        // the clause is then skipped.
        selectStatementContext = SelectStatementContext.IN_GROUP_BY_CLAUSE;

        String groupSQL = getGroupBySQL(getDataSet());
        if (groupSQL.length() > 0) {
            append(groupSQL);
            newline();
        }

        selectStatementContext = SelectStatementContext.IN_ORDER_BY_CLAUSE;
        String orderSQL = getOrderBySQL(getDataSet());
        if (orderSQL.length() > 0) {
            append(orderSQL);
            newline();
        }
        limit(LimitPosition.AT_END);
        newline();
        // The result is taken before done() nulls the buffer.
        String result = toString();
        log.debug("SQL RESULT = \n" + result);
        done();
        return result;
    }

    /**
     * Replaces the expression of the discriminator column by a constant.
     *
     * @param alias - field for which we calculate value
     * @return <code>null</code> if there is no need to substitute the values
     */

    private String substituteFieldValueForUnusedGroup(String alias) {
        // For the dataset's discriminator column, returns a fixed string literal quoted by the
        // dialect instead of the column's expression; returns null for every other alias.
        String discriminatorColumnName = getDataSet().getDiscriminatorColumnName();
        if (alias.equals(discriminatorColumnName)) {
            return (getSqlDialect().quote("0|0", Dialect.Datatype.String));
        }
        return null;
    }

    /**
     * Does our dataset or any of its joined datasets involve a wrapped query?
     */
    private boolean dataSetHasWrappedQuery() {
      // Returns true as soon as the top dataset or any joined dataset is a JdbcQueryDataSet.
      if(getDataSet() instanceof JdbcQueryDataSet) return true;
      for(GenericDataSet jds : getDataSet().getJoinedDataSetList()) {
        if(jds instanceof JdbcQueryDataSet) return true;
      }
      return false;
    }

    /**
     * Produces a map aliases for Field and returns the Column for each alias
     *
     * @param fieldList - list of Column (SemanticLayerFields)
     * @return map where key is the column SQL alias and value is the SemanticLayerField related to the alias
     */

    public Map<String, ColumnInfo> getAliasMapping(List<ColumnInfo> fieldList) {
        // Passes the field list to one of two builders, depending on whether the database limits
        // identifiers by characters or by bytes. A null setting fails on unboxing.
        if (getDbIdentifiersLimitInChars())
            return cutAliasByChars(fieldList);
        else
            return cutAliasByBytes(fieldList);
    }

    /**
     * Builds aliases in list order: dots become underscores, the result is cut to the dialect's
     * maximum length, then made different from aliases already taken. Example with a maximum of
     * 30: "orders.customer_name" becomes "orders_customer_name".
     */
    private Map<String, ColumnInfo> cutAliasByChars(List<ColumnInfo> fieldList) {
        int maxIdLength = getSqlDialect().getMaxColumnNameLength();
        Map<String, ColumnInfo> aliasMap = new LinkedHashMap<String, ColumnInfo>();
        for (ColumnInfo c : fieldList) {
            String alias = c.getName();
            alias = alias.replaceAll("\\.", "_");
            if (alias.length() > maxIdLength) {
                alias = alias.substring(0, maxIdLength);
            }
            alias = makeUniqueChars(alias, aliasMap, maxIdLength);
            aliasMap.put(alias, c);
        }
        return aliasMap;
    }


    /**
     * On a collision, the alias is cut to three less than the maximum and the current map size is
     * appended. Example: maximum 10, "abcdefghij" already present and 4 entries in the map gives
     * "abcdefg4".
     */
    private String makeUniqueChars(String alias, Map<String, ColumnInfo> aliasMap, int maxIdLength) {
        if (aliasMap.containsKey(alias)) {
            int makeMoreRoom = maxIdLength - 3;
            if (alias.length() > makeMoreRoom) {
                alias = alias.substring(0, makeMoreRoom);
            }
            return alias + aliasMap.size();
        }
        return alias;
    }

    /**
     * Same steps as cutAliasByChars, but the lengths are measured in UTF-8 bytes, so multi-byte
     * characters count for more than one.
     */
    private Map<String, ColumnInfo> cutAliasByBytes(List<ColumnInfo> fieldList) {
        int maxIdLength = getSqlDialect().getMaxColumnNameLength();

        Map<String, ColumnInfo> aliasMap = new LinkedHashMap<String, ColumnInfo>();
        try {
            for (ColumnInfo c : fieldList) {
                String alias = c.getName();
                alias = alias.replaceAll("\\.", "_");
                alias = cutStringByBytes(alias, maxIdLength);
                alias = makeUniqueBytes(alias, aliasMap, maxIdLength);
                aliasMap.put(alias, c);
            }
        } catch (UnsupportedEncodingException e) {
            new JSExceptionWrapper(e);
        }
        return aliasMap;
    }

    /**
     * Byte-based counterpart of makeUniqueChars: on a collision it cuts to three bytes less than
     * the maximum and appends the map size.
     */
    private String makeUniqueBytes(String alias, Map<String, ColumnInfo> aliasMap,
                                   int maxIdLength) throws UnsupportedEncodingException {
        if (aliasMap.containsKey(alias)) {
            alias = cutStringByBytes(alias, maxIdLength - 3);
            return alias + aliasMap.size();
        }
        return alias;
    }

    /**
     * Cuts a string to at most cutBytes UTF-8 bytes without splitting a character. Example with
     * cutBytes 3 and "aéb": 'a' uses 1 byte and 'é' uses 2, making 3; adding 'b' would make 4, so
     * the result is "aé". A string already within the limit is returned unchanged.
     */
    private String cutStringByBytes(String string, int cutBytes) throws UnsupportedEncodingException {
        byte[] stringBytes = string.getBytes(ENCODING);
        if (stringBytes.length > cutBytes) {
            int wholeSymbolsBytes = 0;
            for (int i = 0; i < string.length(); i++) {
                byte[] symbolBytes = string.substring(i, i + 1).getBytes(ENCODING);
                if (wholeSymbolsBytes + symbolBytes.length > cutBytes) {
                    string = string.substring(0, i);
                    break;
                } else {
                    wholeSymbolsBytes += symbolBytes.length;
                }
            }
        }
        return string;
    }

    /**
     * Maps each table alias of the dataset and its joined datasets to itself, or to a shortened substitute
     * if it is longer than the maximum identifier length of the dialect.
     * @param ds the top level dataset
     * @return map from original table alias to the alias to use in SQL
     */
    public Map<String, String> createTableAliasesMapping(final JdbcBaseDataSet ds) {
        // Collects the distinct aliases of the top dataset and its joined datasets, skipping null
        // aliases. Each one longer than the dialect maximum is cut to three less than the maximum
        // and given a number equal to the count of aliases handled so far. Example: maximum 10,
        // "customer_orders" handled first gives "custome0". Aliases within the limit map to
        // themselves. The numbers follow HashSet iteration order.
        int maxIdLength = getSqlDialect().getMaxColumnNameLength();
        final Map<String, String> ret = new HashMap<String, String>();
        final Set<String> tableAliasesSet = new HashSet<String>(); // fullSet of table aliases in this query.

        // add alias for top level dataset
        tableAliasesSet.add(ds.getAlias());

        // add aliases for joined datasets
        if (ds.getJoinedDataSetList() != null) {
            for (GenericDataSet gds : ds.getJoinedDataSetList()) {
                tableAliasesSet.add(gds.getAlias());
            }
        }

        final Set<String> tableAliasShortCuts = new HashSet<String>(); // aliases as used in SQL, shortened where too long

        for (String tableAlias : tableAliasesSet) {
          if(tableAlias == null) continue;
          int len = tableAlias.length();
            if (len > maxIdLength) {
                int idx = maxIdLength - 3;
              String str = tableAlias.substring(0, idx) + Integer.toString(tableAliasShortCuts.size());
              tableAliasShortCuts.add(str);
              ret.put(tableAlias, str);
            } else {
              tableAliasShortCuts.add(tableAlias);
              ret.put(tableAlias, tableAlias);
            }
        }

        return ret;
    }

    /**
     * Renders a field. If the field has an expression whose text differs from its name, the
     * expression is rendered through a clone; otherwise a quoted column reference is built from
     * the field id, with a table prefix when present. The inlineExpr flag is used only on the
     * expression path.
     */
    public String getSQL(final SemanticLayerField field, boolean inlineExpr) {
        final Expression fieldExpr = field.getFieldExpression();
        if ((fieldExpr != null) && (!fieldExpr.toString().equals(field.getName()))) {
            Expression e = fieldExpr;
            // Only a non-variable boolean expression is wrapped, and only when the current clause
            // is one where wrapBooleanExpression returns true.
            if (e.getObjectType().equals(ObjectType.BOOLEAN) &&
                    !(e instanceof Variable) && this.wrapBooleanExpression()) {
                ExpressionEvaluator eval = this.dataSet.getExpressionEvaluator();
                e = eval.getOperator(WRAP_BOOLEAN_EXPRESSION, new Expression[]{e});
            }

            // A clone is used because getSQL(Expression, boolean) calls init and done, which would
            // wipe this generator's partly built statement.
            SQLGenerator g = (SQLGenerator) clone();
            return g.getSQL(e, inlineExpr);
        } else {
            final String fullFieldId = field.getId(); // might contain table name, eg "table.field"
            // Example: "orders.amount" gives table "orders" and field "amount", "amount" alone has
            // no table, and "a.b.c" throws.
            String[] ids = fullFieldId.split("\\.");
            String fieldId;
            String tableId = null;
            switch (ids.length) {
                case 1:
                    fieldId = fullFieldId;
                    break;
                case 2:
                    tableId = ids[0];
                    fieldId = ids[1];
                    break;
                default:
                    throw new IllegalArgumentException(
                            "field id '" + fullFieldId + "' has unexpected format");
            }

            // MASSAGE FIELD NAME PART
            String sqlFieldName = field.getFieldDBName();
            // The database column name wins over the id's field part when it is set.
            if (sqlFieldName == null) {
                sqlFieldName = fieldId;
            }

            sqlFieldName = getSqlDialect().quoteIdentifier(sqlFieldName);

            // ADDITIONAL MASSAGE FOR TABLE NAME PART
            if (tableId != null) {
                // The table part is replaced by its SQL alias when one is mapped, for example a
                // long alias shortened by createTableAliasesMapping.
                if (tableAliasesMap != null && tableAliasesMap.containsKey(tableId)) {
                    tableId = tableAliasesMap.get(tableId);
                }
                sqlFieldName = getSqlDialect().quoteIdentifier(tableId) + "." + sqlFieldName;
            }
            return sqlFieldName;
        }
    }

    /**
     * Picks the from-clause form for the concrete dataset type; any other subclass throws.
     */
    protected String getTableSQL(JdbcBaseDataSet ds) {
        if (ds instanceof JdbcTableDataSet)
            return getTableSQL((JdbcTableDataSet) ds);
        if (ds instanceof JdbcQueryDataSet)
            return getTableSQL((JdbcQueryDataSet) ds);

        throw new UnsupportedOperationException("unknown dataset type " + ds.getClass().getName());
    }

    protected String getTableSQL(JdbcTableDataSet ds) {
        String alias = ds.getAlias();
        String table = ds.getTableName();
        return getTableSQLForAliasTableName(alias, table);
    }


    /**
     * Builds the quoted table reference followed by its alias, if the alias differs from the table name;
     * also used by complexJoin
     */
    private String getTableSQLForAliasTableName(String inputAlias, String tableName) {
        // The mapped alias is appended after the quoted table name unless it is null or identical
        // to the table name, as in orders o versus orders alone.
        String alias = tableAliasesMap.containsKey(inputAlias) ? tableAliasesMap.get(inputAlias) : inputAlias;
        String sql, table;
        table = tableName;
        sql = getSqlDialect().quoteIdentifier(table);
        if (alias != null && !table.equals(alias))
            sql += " " + getSqlDialect().quoteIdentifier(alias);
        return sql;
    }

    /**
     * A query dataset becomes a parenthesised subquery with its parameters filled in, followed by
     * its mapped alias, or by "query" when it has no alias.
     */
    protected String getTableSQL(JdbcQueryDataSet ds) {
        String alias = tableAliasesMap.containsKey(ds.getAlias()) ? tableAliasesMap.get(ds.getAlias()) : ds.getAlias();
        String query = ds.getQuery();
        if (alias == null) alias = "query";

        return "(" +
                parseQuery(query) +
                ") " + getSqlDialect().quoteIdentifier(alias);
    }

    /**
     * Parses query expression and replaces parameters by their values
     *
     * @return formatted query
     */
    protected String parseQuery(String query) {
        // JRQueryParser splits the query into chunks and calls the handler below for each one, and
        // the clone g collects the output. Text chunks are copied as they are. $P!{} values are
        // inserted as raw strings. $P{} values are rendered as literals, and $X{} clauses become
        // IN expressions. A parameter whose value is null adds nothing.
        final SQLGenerator g = (SQLGenerator) clone();
        JRQueryChunkHandler chunker = new JRQueryChunkHandler() {
            public void handleParameterClauseChunk(String text) {
                String paramValue = (String) dataSet.getParameterValues().get(text);
                if (paramValue != null) {
                    g.append(paramValue);
                }
            }

            public void handleParameterChunk(String text) {
                Object paramVal = dataSet.getParameterValues().get(text);
                if (paramVal != null) {
                    g.walk(dataSet.getExpressionEvaluator().getLiteral(paramVal));
                }
            }

            public void handleTextChunk(String text) {
                g.append(text);
            }

            public void handleClauseChunk(String[] tokens, char tokenSeparator) {
                ExpressionEvaluator eval = dataSet.getExpressionEvaluator();
                Operator in = eval.getExpressionFactory().getInOperator();
                // Any first token other than "in" (ignoring case) makes this a NOT IN. Example:
                // $X{NOTIN, region, regions} gives tokens NOTIN, region, regions.
                in.setNot(!tokens[0].trim().equalsIgnoreCase("in"));
                in.addOperand(
                        eval.getVariable(tokens[1].trim()));
                // The third token names a parameter holding a Collection; each element becomes a
                // literal member of the list.
                Collection listValue = (Collection) dataSet.getParameterValues().get(tokens[2].trim());
                ExpressionList list = eval.getList();
                for (Object o : listValue) {
                    list.addMember(
                            eval.getLiteral(o));
                }
                in.addOperand(list);
                // Walking the IN through in() applies the same null handling and list chunking
                // used for filters.
                g.walk(in);
            }
        };

        JRQueryParser.instance().parse(query, chunker);

        return g.toString();
    }

    /**
     * Complex joins may chain through aliases that are already joined and are tracked in a set;
     * otherwise each joined dataset is joined on its own expression, in list order.
     */
    private void doJoins() {
        log.debug(" BEGIN    SQL JOIN generation from top DataSet id='" + getDataSet().getId());
        if (getDataSet().getHasComplexJoins()) {
            Set<String> tableAliasAlreadyJoinedSet = new HashSet<String>(); // keep track of table aliases already in JOIN tree
            String topAlias = getDataSet().getAlias();
            log.debug(" -- Start with TOP TABLE alias ='" + topAlias + "'");
            tableAliasAlreadyJoinedSet.add(topAlias); // initialize with alias of top/start table
            for (GenericDataSet jds : getDataSet().getJoinedDataSetList()) {
                log.debug(" --- add JOIN for DataSet id='" + jds.getAlias());
                complexJoin((JdbcBaseDataSet) jds, tableAliasAlreadyJoinedSet);
            }
        } else {
            for (GenericDataSet jds : getDataSet().getJoinedDataSetList()) {
                log.debug(" --- add JOIN for DataSet id='" + jds.getAlias());
                join((JdbcBaseDataSet) jds);
            }
        }
        log.debug(" END      SQL JOIN generation from top DataSet id='" + getDataSet().getId());
    }

    /**
     * Writes one join of a chain. At least one of its two aliases must already be joined, so the
     * order of the joined dataset list matters. If only the right alias is joined, the roles are
     * swapped and outer joins are mirrored. Example: joined {a}, join leftOuter with left b and
     * right a gives "right outer join" to b, which keeps all of b's rows as before.
     */
    private void complexJoin(JdbcBaseDataSet jds, Set tableAliasAlreadyJoinedSet) {
        JoinInfo info = jds.getJoinInfo();
        String leftAlias = info.getLeftTableAlias();
        String rightAlias = info.getRightTableAlias();

        // sanity checks on aliases
        complexJoinSanity(tableAliasAlreadyJoinedSet, info, leftAlias, rightAlias);

        String joiningAlias = leftAlias;
        String joinedAlias = rightAlias; // <-- join target table alias  (tableName)
        String joinType = info.getJoinType();

        // the left table is not joined yet, so reverse the roles
        if (!tableAliasAlreadyJoinedSet.contains(leftAlias)) {
            joiningAlias = rightAlias;
            joinedAlias = leftAlias;

            if (joinType.equals("leftOuter")) {
                joinType = "rightOuter";
            } else if (joinType.equals("rightOuter")) {
                joinType = "leftOuter";
            }
        }

        // Get SQL for Reference to JOIN TABLE, if its a TABLE, otherwise the SQL of the query dataset
        String tableSQL = "";
        // A table dataset needs a non-empty table ref list and a table name, and its reference is
        // built from the joined alias, not from the dataset's own alias.
        if (jds instanceof JdbcTableDataSet) {
            List<TableRef> tableRefList = jds.getTableRefList();
            if (tableRefList == null || tableRefList.size() <= 0)
                throw new IllegalArgumentException(" for JoinedDataSetReference id='" + jds.getId() + "' the <tableRefList> is NULL or empty !");

            String joinedTableName = ((JdbcTableDataSet) jds).getTableName();
            if (joinedTableName == null || joinedTableName.length() <= 0)
                throw new IllegalArgumentException(" for JJoinedDataSetReference id='" + jds.getId() + "', could not find tableName for alias='" + joinedAlias + "' in the <tableRefList> !");

            tableSQL = getTableSQLForAliasTableName(joinedAlias, joinedTableName);
        } else if (jds instanceof JdbcQueryDataSet) {
            tableSQL = getTableSQL(jds);
        } else {
            throw new IllegalArgumentException("for join target table '" + joinedAlias + "' unhandled DataSet type '" + jds.getClass().getName() + "'");
        }

        // The join condition is opened here and closed after the join expression is walked.
        append(joinMap.get(joinType) + " join " + tableSQL + " on (");

        if (info.getJoinExpression() == null) {
            throw new UnsupportedOperationException("only joins that have an expression for the key relations are supported.  check the <join> declaration for table alias='" + joinedAlias + "'");
        }

        log.debug(" jjj join: about to walk JoinExpression: '" + info.getJoinExpressionString() + "'");
        walk(info.getJoinExpression());
        append(")");
        newline();
        // Both aliases are recorded only after the join is written, so later joins can attach to
        // either.
        tableAliasAlreadyJoinedSet.add(leftAlias);
        tableAliasAlreadyJoinedSet.add(rightAlias);
    }


    /**
     * Rejects joins with a null alias, and joins where neither alias has been joined yet, because
     * such a join could not attach to the chain.
     */
    private void complexJoinSanity(Set tableAliasSet, JoinInfo info, String leftAlias, String rightAlias) {
        if (leftAlias == null || rightAlias == null) {
            throw new IllegalArgumentException("ComplexJoin SQL generation encountered JoinInfo='" + info.getAlias() + "' that has either a left or right alias that is NULL.   Both attributes MUST be specified ! " +
                    "left='" + (leftAlias == null ? "NULL !" : leftAlias) + "' " +
                    "right='" + (rightAlias == null ? "NULL !" : rightAlias) + "'");
        }

        if (!tableAliasSet.contains(leftAlias) && !tableAliasSet.contains(rightAlias)) {
            throw new IllegalArgumentException("ComplexJoin SQL generation error, attempt to process Join specified  with leftTable='" + leftAlias + ", rightTable='" + rightAlias + "', " +
                    "but we have encountered neither table in our Join hierarchy yet.  We expect to have already processed ONE of the two, but have not encountered either before !");
        }
    }

    /**
     * Simple join: the join keyword from joinMap, the dataset's from-clause form, and the walked
     * join expression in parentheses. A null join expression throws after the join prefix has been
     * appended.
     */
    public void join(JdbcBaseDataSet jds) {
        JoinInfo info = jds.getJoinInfo();

        // From SQL, attempting the following now:
        //   { <join type> TABLE <table name> [ <table alias> ]
        //   [ { ON <join condition>
        //   | USING ( <column name> [ {, <column name>}... ] ) } ]...

        if (log.isDebugEnabled()) {
            log.debug(" jjj tableAliasesMap contents:");
            log.debug(printTableAliasesMap());
            log.debug(" jjj join: joinType='" + info.getJoinType() + "'  tableSQL='" + getTableSQL(jds) + "'");
        }

        append(joinMap.get(info.getJoinType()) + " join " + getTableSQL(jds) + " on (");

        if (info.getJoinExpression() == null) {
            throw new UnsupportedOperationException("only joins with joinString supported");
        }
        log.debug(" jjj join: about to walk JoinExpression: '" + info.getJoinExpressionString() + "'");
        walk(info.getJoinExpression());
        append(")");
        newline();
    }

    /**
     * Lists group columns with inline expressions, so the full field SQL is repeated rather than
     * the alias. Fields marked as constant expressions are skipped, and the result is empty when
     * no group remains.
     */
    protected String getGroupBySQL(JdbcBaseDataSet ds) {

        StringBuilder sb = new StringBuilder();
        boolean first = true;
        for (GroupDefinition gd : ds.getGroupList()) {
            SemanticLayerField f = (SemanticLayerField) dataSet.getColumnInfo(gd.getColumnName());
            // constant expressions are left out of the group by clause
            if (f != null && f.isConstantExpression()) {
                continue;
            }
            if (first) {
                sb.append("group by ");
            } else {
                sb.append(", ");
            }
            first = false;
            sb.append(getFieldSQL(gd.getColumnName(), true));
        }
        return sb.toString();
    }

    /**
     * Group columns come first, using each group's sort info, followed by sort columns that are
     * not also groups. Columns are written by alias when one exists. Example: groups [region] and
     * sort [amount desc, region] give "order by region, amount desc", with quoted aliases.
     */
    protected String getOrderBySQL(JdbcBaseDataSet ds) {
        List<SortColumn> groupAndSort = new ArrayList<SortColumn>();
        for (GroupDefinition g : ds.getGroupList()) {
            if (g.getColumnName() != null) {
                groupAndSort.add(g.getSortInfo());
            }
        }
        for (SortColumn s : ds.getSortList()) {
            if (ds.getGroup(s.getColumnName()) == null) {
                groupAndSort.add(s);
            }
        }

        StringBuilder sb = new StringBuilder();
        boolean first = true;
        for (SortColumn sort : groupAndSort) {
            if (first) {
                sb.append("order by ");
            } else {
                sb.append(", ");
            }
            first = false;
            sb.append(getFieldSQL(sort.getColumnName(), false));
            if (!sort.isAscending()) {
                sb.append(" desc");
            }
        }
        return sb.toString();
    }

    /**
     * Renders a standalone expression into a freshly reset buffer and then releases the buffer. A
     * top-level operator is marked as parenthesised on the passed object itself.
     */
    public String getSQL(Expression expr, boolean inlineExpr) {
        this.inlineExpr = inlineExpr;
        init();
        if (expr instanceof Operator) {
            ((Operator) expr).setParen(true); // TODO don't change input
        }
        walk(expr);
        String result = toString();
        done();

        return result;
    }

    public void limit(LimitPosition position) {
        // no row limit is added while generating a union query
        if (this.doUnion) {
            return;
        }
        String sqlSnippet = getLimitSQL(position);
        if (sqlSnippet != null) {
            append(sqlSnippet);
        }
    }

    /**
     * Returns the snippet for a position with the placeholder replaced and a space on each side,
     * or null when none is configured. Example: "limit _row_limit_" with 100 max rows gives "
     * limit 100 ".
     */
    public String getLimitSQL(LimitPosition position) {
        if (limitSQLMap == null || limitSQLMap.get(position) == null) {
            return null;
        }
        String sqlSnippet = limitSQLMap.get(position);
        sqlSnippet = sqlSnippet.replace(LIMIT_PLACEHOLDER, String.valueOf(this.getDataSet().getMaxRows()));
        sqlSnippet = " " + sqlSnippet + " ";
        return sqlSnippet;
    }

    protected void init() {
        sql = new StringBuffer();
    }

    protected void append(String s) {
        sql.append(s);
    }

    /**
     * Adds a line break only if the buffer does not already end with one, so consecutive clause
     * ends leave no blank lines.
     */
    protected void newline() {
        if (!sql.toString().endsWith("\n")) {
            append("\n");
        }
    }

    public String toString() {
        return sql.toString();
    }

    protected void done() {
        sql = null;
    }

    /**
     * Writes a comparison. A null literal on the right becomes "is null" or "is not null". A
     * notEqual that is not marked ignoreNull is rewritten so that null rows also match. A boolean
     * compared with a boolean literal may be reduced to the left side alone, with a leading "not".
     * All other cases are written as lhs op rhs.
     */
    protected void comparison(ComparisonOperator expr) {

        Expression lhs = expr.getOperand(0);
        Expression rhs = expr.getOperand(1);


        // A parameter variable on the right is replaced by its value, which must itself be an
        // Expression.
        if (rhs instanceof ParameterVariable) {
            rhs = (Expression) ((ParameterVariable) rhs).getValue();
        }
        if (rhs instanceof Literal) {
            // Only equals and notEqual accept a null literal. The operator's own not flag is
            // combined by XOR, so not (x != null) gives true XOR true, which is false, and renders
            // as "x is null".
            if (rhs.getValue() == null) {
                boolean not;
                if (expr.getName().equals("equals"))
                    not = false;
                else if (expr.getName().equals("notEqual"))
                    not = true;
                else {
                    throw new IllegalArgumentException(
                            "null not allowed for this operator: " + expr.toString());
                }

                leftParen(expr);
                walk(lhs);

                not = expr.isNot() ^ not;

                sql.append(not ? " is not null" : " is null");
                rightParen(expr);
                return;
            } else if (expr.getName().equals("notEqual") && !expr.isIgnoreNull()) {

                // transform this comparison to be three-valued logic correct
                // make this (x <> 5)
                // into this ((x <>5) OR (x IS NULL))
                ExpressionFactory exprFactory = dataSet.getExpressionEvaluator().getExpressionFactory();
                ComparisonOperator notEqual
                        = (ComparisonOperator) exprFactory.getOperator("notEqual", new Expression[]{lhs, rhs});
                // Marking the new notEqual as ignoreNull keeps this rewrite from firing again when
                // it is walked.
                notEqual.setIgnoreNull(true);
                Expression nullExpr
                        = dataSet.getExpressionEvaluator().getLiteral(null);
                Operator isNull
                        = (ComparisonOperator) exprFactory.getOperator("equals", new Expression[]{lhs, nullExpr});
                Operator or
                        = exprFactory.getOperator("or", new Expression[]{notEqual, isNull});
                or.setNot(expr.isNot());
                or.setParen(true);
                walk(or);
                return;
            }
        }


        boolean optimizeBoolean = false;
        boolean falseOnRightHand = false;


        // Applies only when the right side is a boolean literal and optimization is allowed.
        // falseOnRightHand means the left side must be negated.
        if (rhs.getObjectType() == ObjectType.BOOLEAN &&
                (rhs instanceof Literal) &&
                booleanOptimizeable
                ) {
            if (lhs.getObjectType() == ObjectType.BOOLEAN) {
                optimizeBoolean = true;
                Literal literal = (Literal) rhs;
                if (Boolean.FALSE.equals(literal.getValue())) falseOnRightHand = true; // if right hand is false, its a clean negation.
            }


            // a variable is only rendered as a plain boolean if its field is defined by a dataset expression;
            // otherwise the comparison is rendered in full.
            if (Expression.ExpressionType.VARIABLE.equals(lhs.getExpressionType())) {
                Variable var = (Variable) lhs;
                SemanticLayerField f = null;
                if (dataSet != null) {
                    f = (SemanticLayerField) dataSet.getColumnInfo(var.getFullName());
                }
                optimizeBoolean = (f != null) && f.getDataSetExpression() != null;

                if (!optimizeBoolean) {
                    falseOnRightHand = false; // if it's not coming from the an explicit sql expression we make no assumptions about its data.
                }

            }

            // an optimized not-equal comparison is a negation of the left hand side
            if (optimizeBoolean && "notEqual".equals(expr.getName())) {
                falseOnRightHand = !falseOnRightHand;
            }
        }


        // XOR with the operator's own not flag: a negated comparison against false cancels out to
        // no "not".
        if (expr.isNot() ^ (falseOnRightHand)) {
            sql.append("not ");
        }

        leftParen(expr);
        walk(lhs);

        if (!optimizeBoolean) {           // an optimized boolean comparison renders only the left hand side
            sql.append(" " + comparisonOpMap.get(expr.getName()) + " ");
            walk(rhs);
        }

        rightParen(expr);

    }

    protected void leftParen(Operator expr) {
        if (expr.isParen()) sql.append("(");
    }

    protected void rightParen(Operator expr) {
        if (expr.isParen()) sql.append(")");
    }

    /**
     * A function template registered for the operator overrides the infix form, for example to
     * emit a dialect-specific division.
     */
    protected void arithmetic(ArithmeticOperator expr) {
        if (hasFunction(expr)) {
            function(expr);
        } else {
            leftParen(expr);
            walk(expr.getOperand(0));
            sql.append(" " + arithmeticOpMap.get(expr.getName()) + " ");
            walk(expr.getOperand(1));
            rightParen(expr);
        }
    }

    /**
     * Looks up the operator definition's name among the function templates; an operator without a
     * definition is not handled here.
     */
    protected boolean hasFunction(Operator op) {
        return functionTemplates.containsKey(op.getDefinition().getName());
    }

    /**
     * Operands are rendered to SQL before the template runs, using the current inlineExpr. Without
     * a template (or a definition), the name is followed by the parenthesized operand list, as in f(a, b).
     */
    protected void function(Operator expr) {
        // With a template, the operands are rendered one by one through a clone and passed to
        // Groovy as sqlArgs. Without one, a negated call is prefixed by "not ".
        String template = expr.getDefinition() != null ? functionTemplates.get(expr.getDefinition().getName()) : null;
        if (template != null) {
            List<String> sqlArgs = new ArrayList<String>();
            SQLGenerator g = (SQLGenerator) clone();
            for (Expression e : expr.getOperands()) {
                sqlArgs.add(g.getSQL(e, this.inlineExpr));
            }
            sql.append(generateSQLForFunction(template, expr, sqlArgs));
        } else {
            if (expr.isNot())
                sql.append("not ");
            sql.append(expr.getName() +
                    outputList(expr.getOperands()));
        }
    }

    /**
     * Runs a template with the operator, its raw operands, their SQL, and the evaluator bound to
     * it. A String result is used as SQL, wrapped in "not (...)" when the operator is negated. An
     * Expression result gets the not flag when it is an operator and is rendered through a clone.
     * Any other result, or any failure, becomes a RuntimeException naming the template and the
     * expression.
     */
    private String generateSQLForFunction(String template, Operator expr, List<String> sqlArgs) {
        Map<String, Object> bindings = new HashMap<String, Object>();
        bindings.put("functionExpr", expr);
        bindings.put("args", expr.getOperands());
        bindings.put("sqlArgs", sqlArgs);
        bindings.put("eval", this.dataSet.getExpressionEvaluator());
        try {
            // Only used to log how long the template took, at debug level.
            Date now = new Date();
            Object result = groovyRunner.evaluate(template, bindings);
            log.debug("eval took " + (System.currentTimeMillis() - now.getTime()));
            if (result instanceof String) {
                String sqlResult = (String) result;
                if (expr.isNot()) {
                    sqlResult = "not (" + sqlResult + ")";
                }
                return sqlResult;

            } else if (result instanceof Expression) {
                Expression exprResult = (Expression) result;
                if (exprResult instanceof Operator) {
                    ((Operator) exprResult).setNot(expr.isNot());
                }
                SQLGenerator g = (SQLGenerator) clone();
                return g.getSQL(exprResult, this.inlineExpr);
            } else {
                throw new Exception("unsupported type returned by functionTemplate: " + result.getClass().getName());
            }
        } catch (Exception e) {
            throw new RuntimeException("groovy evaluation failed on string " + template + " and expression " + expr, e);
        }
    }

    /**
     * Writes IN with SQL three-valued logic in mind. Parameters are substituted first. Null
     * members are split from the list, and long lists are cut into chunks of at most limit
     * members. Null tests are added where SQL would otherwise drop or keep null rows wrongly.
     * Ranges become comparisons or BETWEEN. Any other right side throws.
     */
    protected void in(In expr) {
        Expression zero = this.dataSet.getExpressionEvaluator().getLiteral(0);
        Expression one = this.dataSet.getExpressionEvaluator().getLiteral(1);

        ExpressionFactory exprFactory = dataSet.getExpressionEvaluator().getExpressionFactory();
        // The constant conditions 1 = 1 and 0 = 1 stand in for results that do not depend on the
        // row.
        Expression trueExpr = exprFactory.getOperator("equals", new Expression[]{one, one});
        Expression falseExpr = exprFactory.getOperator("equals", new Expression[]{zero, one});

        leftParen(expr);

        // replace parameter variables by their values before translating
        expr = (In) this.dataSet.getExpressionEvaluator().replaceParameters(expr);

        Expression newExpr;

        switch (expr.getRHS().getExpressionType()) {
            case LIST: {
                // A copy is taken so that removing null members leaves the expression's own list
                // untouched.
                List<Expression> notNullMembers = new ArrayList<Expression>(((ExpressionList) expr.getRHS()).getMembers());
                if (notNullMembers.isEmpty()) {
                    // An empty list matches nothing: "x in ()" becomes 0 = 1, and "x not in ()"
                    // becomes 1 = 1.
                    newExpr = expr.isNot() ? trueExpr : falseExpr;  // Literal
                } else {
                    Expression nullExpr = null;
                    Iterator<Expression> i = notNullMembers.iterator();
                    while (i.hasNext()) {
                        Expression member = i.next();
                        if (isNull(member)) {
                            nullExpr = member;  // keep track of it, its soon to be removed.
                            i.remove();
                        }
                    }
                    boolean listHasNull = nullExpr != null;
                    boolean listHasNonNulls = notNullMembers.size() > 0;
                    // A list holding only nulls turns into a null test: "x in (null)" renders as
                    // "x is null", and its NOT form as "x is not null".
                    if (!listHasNonNulls) {
                        Operator isNull = exprFactory.getOperator("equals", new Expression[]{expr.getLHS(), nullExpr});
                        isNull.setNot(expr.isNot());
                        newExpr = isNull;  // Equals, works for both NOT and direct.
                    } else {
                        if (!expr.isIgnoreNull()) {
                            ExpressionList nonNullList = exprFactory.getExpressionList();

                            // split the members into lists of at most limit members
                            int count = notNullMembers.size();
                            int index = 0;
                            List<Expression> expList = null;
                            expList = notNullMembers.subList(index, (index + limit < count) ? index + limit : count);
                            index += limit;
                            nonNullList.setMembers(expList);
                            In in = (In) exprFactory.getOperator("in", new Expression[]{expr.getLHS(), nonNullList});
                            in.setNot(expr.isNot());
                            in.setIgnoreNull(true);
                            Operator orIns = in;

                            while (index < count) {
                                List<Expression> expListSecond = notNullMembers.subList(index, (index + limit < count) ? index + limit : count);
                                index += limit;
                                ExpressionList nonNullListSecond = exprFactory.getExpressionList();
                                nonNullListSecond.setMembers(expListSecond);
                                In inSecond = (In) exprFactory.getOperator("in", new Expression[]{expr.getLHS(), nonNullListSecond});
                                inSecond.setNot(expr.isNot());
                                inSecond.setIgnoreNull(true);
                                // a value must be outside every chunk of a NOT IN, and inside any one of an IN
                                orIns = exprFactory.getOperator(expr.isNot() ? "and" : "or", new Expression[]{orIns, inSecond});
                            }

                            // A null test is OR-ed in when exactly one of NOT and listHasNull
                            // holds. x in (1, null) gives x in (1) or x is null. x not in (1) also
                            // gets "or x is null", so null rows are kept. x not in (1, null) gets
                            // no null test, so null rows are excluded.
                            if (expr.isNot() ^ listHasNull) {
                                nullExpr = dataSet.getExpressionEvaluator().getLiteral(null);
                                Operator isNull = exprFactory.getOperator("equals", new Expression[]{expr.getLHS(), nullExpr});
                                Operator or = exprFactory.getOperator("or", new Expression[]{orIns, isNull});
                                or.setParen(true);
                                newExpr = or;
                            } else {
                                newExpr = orIns;
                            }
                        } else {
                            // An IN already marked ignoreNull is written as it is, with no null
                            // handling.
                            newExpr = expr;
                        }
                    }
                }

                // A single ignoreNull IN is written directly as "lhs in (...)" or "lhs not in
                // (...)". Chunks joined by or (by and under NOT), or a branch with an added null test,
                // go through walk.
                if (newExpr instanceof In && ((In) newExpr).isIgnoreNull()) {
                    In newIn = (In) newExpr;
                    walk(newIn.getLHS());
                    sql.append(expr.isNot() ? " not in " : " in ");
                    walk(newIn.getRHS());
                } else {
                    walk(newExpr);
                }
                break;
            }
            // Range cases: both ends null gives a null test. A null start gives x <= end, plus "x
            // is null" unless negated. A null end with a non-null start gives a constant
            // condition. Otherwise BETWEEN is used, with "or x is null" added under NOT. An
            // ignoreNull range goes straight to BETWEEN.
            case RANGE: {
                Range range = (Range) expr.getRHS();
                if (isNull(range.getStart())) {
                    if (isNull(range.getEnd())) {
                        Operator isNull = exprFactory.getOperator("equals", new Expression[]{expr.getLHS(), range.getStart()});
                        isNull.setNot(expr.isNot());
                        newExpr = isNull;
                    } else {
                        Operator lessEqual = exprFactory.getOperator("lessOrEqual", new Expression[]{expr.getLHS(), range.getEnd()});
                        if (expr.isNot()) {
                            lessEqual.setNot(true);
                            newExpr = lessEqual;
                        } else {
                            Operator isNull = exprFactory.getOperator("equals", new Expression[]{expr.getLHS(), range.getStart()});
                            Operator or = exprFactory.getOperator("or", new Expression[]{isNull, lessEqual});
                            or.setParen(true);
                            newExpr = or;
                        }
                    }
                } else if (!expr.isIgnoreNull()) {
                    if (isNull(range.getEnd())) {
                        newExpr = expr.isNot() ? trueExpr : falseExpr;
                    } else {
                        // Marks the passed expression as ignoreNull so that the branch below
                        // writes it as a plain BETWEEN.
                        expr.setIgnoreNull(true);
                        if (expr.isNot()) {
                            Expression nullExpr = dataSet.getExpressionEvaluator().getLiteral(null);
                            Operator isNull = exprFactory.getOperator("equals", new Expression[]{expr.getLHS(), nullExpr});
                            Operator or = exprFactory.getOperator("or", new Expression[]{expr, isNull});
                            or.setParen(true);
                            newExpr = or;
                        } else {
                            newExpr = expr;
                        }
                    }
                }
                else {
                    newExpr = expr;
                }

                // Example: x in range 1 to 10 renders "x between 1 and 10"; the rewritten forms
                // are walked as their own operators.
                if (newExpr instanceof In && ((In) newExpr).isIgnoreNull()) {
                    walk(expr.getLHS());
                    sql.append(expr.isNot() ? " not between " : " between ");
                    walk(range.getStart());
                    sql.append(" and ");
                    walk(range.getEnd());
                } else {
                    walk(newExpr);
                }
                break;
            }
            default:
                throw new UnsupportedOperationException("right hand side of IN has to be range or list");
        }
        rightParen(expr);
    }

    /**
     * True only for a literal whose value is null; a null-valued parameter counts only after
     * replaceParameters has run.
     */
    private boolean isNull(Expression expr) {
        return expr.getExpressionType().equals(Expression.ExpressionType.LITERAL) && (expr.getValue() == null);
    }

    protected void list(ExpressionList expr) {
        sql.append(outputList(expr.getMembers()));
    }

    /**
     * Builds the parenthesised, comma-separated list in a clone's buffer and returns it as text.
     * Example: members 1, 2, 3 give "(1, 2, 3)".
     */
    private String outputList(List<Expression> list) {
        SQLGenerator g = (SQLGenerator) clone();
        g.append("(");
        boolean first = true;
        for (Expression m : list) {
            if (!first) g.append(", ");
            g.walk(m);
            first = false;
        }
        g.append(")");
        return g.toString();
    }

    /**
     * Quotes a literal through the dialect by type; characters and strings are quoted as strings.
     * A NULL literal becomes "null", and any other type is written with toString. A template
     * registered under the type's name then wraps the quoted text.
     */
    protected void literal(Literal expr) {
        String lit;
        if (
                !expr.getObjectType().equals(ObjectType.CHARACTER) &&
                        !expr.getObjectType().equals(ObjectType.STRING)) {
            if (expr.getObjectType().equals(ObjectType.TIME)) {
                lit = getSqlDialect().quote(expr.getValue(), Dialect.Datatype.Time);
            } else if (expr.getObjectType().equals(ObjectType.DATE)) {
                lit = getSqlDialect().quote(expr.getValue(), Dialect.Datatype.Date);
            } else if (expr.getObjectType().equals(ObjectType.TIMESTAMP)) {
                lit = getSqlDialect().quote(expr.getValue(), Dialect.Datatype.Timestamp);
            } else if (expr.getObjectType().equals(ObjectType.BOOLEAN)) {
                lit = getSqlDialect().quote(expr.getValue(), Dialect.Datatype.Boolean);
            } else if (expr.getObjectType().equals(ObjectType.INTEGER)) {
                lit = getSqlDialect().quote(expr.getValue(), Dialect.Datatype.Integer);
            } else if (expr.getObjectType().equals(ObjectType.DECIMAL)) {
                if (usePlainStringForDecimal)
                    lit = getSqlDialect().quote(expr.toString(), Dialect.Datatype.Numeric);
                else
                    lit = getSqlDialect().quote(expr.getValue(), Dialect.Datatype.Numeric);
            } else if (expr.getObjectType().equals(ObjectType.NULL)) {
                lit = "null";
            } else {
                lit = expr.getValue().toString();
            }
        } else {
            lit = getSqlDialect().quote(expr.getValue(), Dialect.Datatype.String);
        }

        // The cast template gets a one-element sqlArgs list holding the already quoted literal.
        String castFunctionTemplate = functionTemplates.get(expr.getObjectType().toString());
        if (castFunctionTemplate != null) {
            Operator castFunction = dataSet.getExpressionEvaluator().
                    getOperator(expr.getObjectType().toString(), new Expression[]{expr});
            lit = generateSQLForFunction(castFunctionTemplate, castFunction, Collections.singletonList(lit));
        }
        sql.append(lit);
    }

    /**
     * Writes the operator's name, such as and or or, between the rendered operands, with an
     * optional "not " and parentheses.
     */
    protected void logical(LogicalOperator expr) {
        if (expr.isNot())
            sql.append("not ");
        leftParen(expr);
        boolean first = true;
        for (Expression op : expr.getOperands()) {
            if (!first) sql.append(" " + expr.getName() + " ");
            walk(op);
            first = false;
        }

        rightParen(expr);
    }

    protected void operator(Operator expr) {
        super.operator(expr);
    }

    /**
     * Ranges are rendered by in(), never on their own.
     */
    protected void range(Range expr) {
        throw new UnsupportedOperationException("range should be handled by in()");
    }

    /**
     * Renders a variable by looking up its field by full name and emitting the field's SQL with
     * inline expressions.
     */
    protected void variable(Variable expr) {
        SemanticLayerField f = null;
        if (dataSet != null) {
            f = (SemanticLayerField) dataSet.getColumnInfo(expr.getFullName());
        }
        sql.append(getSQL(f, true));
    }

    /**
     * Used by group by and order by. When inline expressions are not wanted and an alias map
     * exists, it looks for the alias whose field is this exact object and returns the quoted
     * alias. Otherwise it renders the field itself.
     */
    protected String getFieldSQL(String fieldName, boolean inlineExpr) {
        SemanticLayerField f = null;
        if (dataSet != null) {
            f = (SemanticLayerField) dataSet.getColumnInfo(fieldName);
        }
        if (!inlineExpr && fieldAliasMap != null) {
            String alias = null;
            for (Map.Entry<String, ColumnInfo> entry : fieldAliasMap.entrySet()) {
                // Compared by identity, so the alias is found only for the same field object the
                // alias map holds.
                if (entry.getValue() == f) {
                    alias = entry.getKey();
                    break;
                }
            }
            if (alias != null) {
                return getSqlDialect().quoteIdentifier(alias);
            }
        }
        return getSQL(f, inlineExpr);
    }

    /**
     * A substitution holding an Expression is walked, and any other value is written with
     * toString.
     */
    public void substitution(SubstitutionVariable expr) {
        if (expr.getValue() instanceof Expression) {
            walk((Expression) expr.getValue());
        } else {
            sql.append(expr.getValue().toString());
        }
    }

    public Map<String, String> getFunctionTemplates() {
        return functionTemplates;
    }

    public void setFunctionTemplates(Map<String, String> functionTemplates) {
        this.functionTemplates = functionTemplates;
    }

    /**
     * The copy gets a new, empty buffer, so its output never mixes with this generator's.
     */
    public Object clone() {
        SQLGenerator clone = (SQLGenerator) super.clone();
        clone.sql = new StringBuffer();
        return clone;
    }

    public Dialect getSqlDialect() {
        return sqlDialect;
    }

    public void setSqlDialect(Dialect sqlDialect) {
        this.sqlDialect = sqlDialect;
    }

    public Map<String, String> getTableAliasesMap() {
        return tableAliasesMap;
    }

    /**
     * @param tableAliasesMap Ensure this is not null for any use.
     */
    public void setTableAliasesMap(Map<String, String> tableAliasesMap) {
        this.tableAliasesMap = tableAliasesMap;
    }

    public ScriptRunner getGroovyRunner() {
        return groovyRunner;
    }

    public void setGroovyRunner(ScriptRunner groovyRunner) {
        this.groovyRunner = groovyRunner;
    }

    public JdbcBaseDataSet getDataSet() {
        return dataSet;
    }

    public void setDataSet(JdbcBaseDataSet dataSet) {
        this.dataSet = dataSet;
    }

    /**
     * A Boolean, not a boolean, so it can be unset; getAliasMapping needs a value.
     */
    public Boolean getDbIdentifiersLimitInChars() {
        return dbIdentifiersLimitInChars;
    }

    public void setDbIdentifiersLimitInChars(Boolean dbIdentifiersLimitInChars) {
        this.dbIdentifiersLimitInChars = dbIdentifiersLimitInChars;
    }

    public LimitPosition getLimitPosition() {
        return this.limitPosition;
    }

    public void setLimitPosition(LimitPosition limitPosition) {
        this.limitPosition = limitPosition;
    }

    public String getLimitKeyword() {
        return limitKeyword;
    }

    public void setLimitKeyword(String limitKeyword) {
        this.limitKeyword = limitKeyword;
    }

    public boolean isUsePlainStringForDecimal() {
        return usePlainStringForDecimal;
    }

    public void setUsePlainStringForDecimal(boolean usePlainStringForDecimal) {
        this.usePlainStringForDecimal = usePlainStringForDecimal;
    }

    public Map<LimitPosition, String> getLimitSQLMap() {
        return limitSQLMap;
    }

    public void setLimitSQLMap(Map<LimitPosition, String> limitSQLMap) {
        this.limitSQLMap = limitSQLMap;
    }

    /**
     * WARNING: don't mess with this unless you know what you are
     * doing.  There's a number of places where the SQL needs to
     * be walked and you need the result but you can't set the state
     * via calling the proper functions to walk the tree, so you set
     * SelectStatementContext here ... just make sure you
     * leave it the way you found it when you're done!
     *
     * @param ctx The context for subsequent SQL generation.
     */
    public void setSelectStatementContext(SelectStatementContext ctx) {
        this.selectStatementContext = ctx;
    }

    /**
     * True by default; if set to false, a comparison of a boolean with a boolean literal
     * is always rendered in full instead of as the plain boolean.
     */
    public boolean isBooleanOptimizeable() {
        // Read by comparison() before it reduces a boolean comparison to its left side.
        return booleanOptimizeable;
    }

    public void setBooleanOptimizeable(boolean booleanOptimizeable) {
        this.booleanOptimizeable = booleanOptimizeable;
    }

    /**
     * Debug listing of the table alias map, numbered from 1; the value shown as tableName is the
     * alias written into SQL.
     */
    private String printTableAliasesMap() {
        if (getTableAliasesMap() != null && getTableAliasesMap().size() > 0) {
            StringBuilder sb = new StringBuilder();
            int count = 0;
            for (String alias : getTableAliasesMap().keySet()) {
                sb.append("\n" + (++count) + ": alias='" + alias + "'  tableName='" + getTableAliasesMap().get(alias) + "'");
            }
            return sb.toString();
        }
        return ("");
    }

}
