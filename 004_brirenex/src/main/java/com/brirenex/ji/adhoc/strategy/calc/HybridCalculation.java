/*
 * Collects, for one calculated field, the parts that must be split between the database base query
 * and the in-memory dataset: base query fields keyed by name, base query groups, a sort column and
 * a filter for each side, and a list of memory fields. Subclasses fill this state through
 * createField, createBaseQueryField and createBaseQueryGroup. These pass each expression through
 * the strategy's DomainFieldMapper for the base query dataset. applyToBaseQuery and
 * applyToMemoryDataSet then copy the state onto the two datasets and register field names and
 * types with the shared data strategy. Variable lookups are delegated to that strategy, so an
 * instance can act as the ExpressionLookup of a CalculatedFieldTransformer.
 */
package com.brirenex.ji.adhoc.strategy.calc;

import com.brirenex.commons.datarator.AbstractDataSet;
import com.brirenex.commons.datarator.ColumnInfo;
import com.brirenex.commons.datarator.DataSetExpressionEvaluator;
import com.brirenex.commons.dataset.DataSet;
import com.brirenex.commons.dataset.GenericDataSet;
import com.brirenex.commons.dataset.GroupDefinition;
import com.brirenex.commons.dataset.SortColumn;
import com.brirenex.commons.dataset.expr.CalculatedFieldTransformer;
import com.brirenex.commons.dataset.expr.Expression;
import com.brirenex.commons.dataset.expr.ExpressionEvaluator;
import com.brirenex.commons.dataset.expr.ExpressionVariableRefFinder;
import com.brirenex.commons.dataset.expr.TypeUtil;
import com.brirenex.commons.dataset.expr.Variable;
import com.brirenex.commons.semantic.dsimpl.AbstractSemanticLayerDataSet;
import com.brirenex.commons.semantic.dsimpl.DataSetReference;
import com.brirenex.commons.semantic.dsimpl.FieldReference;
import com.brirenex.commons.semantic.dsimpl.SemanticLayerField;
import com.brirenex.ji.adhoc.strategy.CommonDomainDataStrategy;
import com.brirenex.ji.adhoc.strategy.DomainDataStrategy;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class HybridCalculation implements CalculatedFieldTransformer.ExpressionLookup {
    private final CommonDomainDataStrategy dataStrategy;
    private GenericDataSet baseQueryDataSet;
    private ExpressionEvaluator evaluator;
    private String name;
    private String fieldName;
    private String type;
    private Expression aggregateExpression;
    /**
     * Keyed by field name, so a later base query field with the same generated or given name
     * replaces the earlier one here.
     */
    private Map<String, SemanticLayerField> baseQueryFieldMap = new HashMap<String, SemanticLayerField>();
    /**
     * Keyed by the field name that createBaseQueryField returned for the group's column.
     */
    private Map<String, GroupDefinition> baseQueryGroupMap = new HashMap<String, GroupDefinition>();
    private SortColumn baseQuerySortColumn;
    private Expression baseQueryFilter;
    /**
     * Kept in insertion order, which is the order applyToMemoryDataSet adds the columns.
     * setMemoryFieldList replaces the list object itself, so later addMemoryField calls append to
     * the caller's list.
     */
    private List<SemanticLayerField> memoryFieldList = new ArrayList<SemanticLayerField>();
    private SortColumn memorySortColumn;
    private Expression memoryFilter;

    public HybridCalculation(CommonDomainDataStrategy commonDomainDataStrategy,
            ExpressionEvaluator evaluator, GenericDataSet baseQueryDS, String name, String fieldName, String type) {
        this.dataStrategy = commonDomainDataStrategy;
        this.evaluator = evaluator;
        this.baseQueryDataSet = baseQueryDS;
        this.name = name;
        this.fieldName = fieldName;
        this.type = type;
    }

    /**
     * Empty hook that subclasses override to build their base query and memory state.
     */
    public void init() {
    }

    public Expression lookupExpression(Variable var) {
        return lookupAnyCalculatedField(var);
    }

    public Expression lookupAnyCalculatedField(Variable var) {
        return getDataStrategy().resolveCalculatedField((Variable) var, getExpressionEvaluator());
    }

    /**
     * Looks up a calculated field. For a domain data strategy the field list is checked first;
     * otherwise only a constant expansion of the field is returned.
     */
    public  Expression lookupMetadataCalcFieldsAndConstantExpressions(Variable var) {
        // This result is returned only for a strategy that is not a DomainDataStrategy; the domain
        // branch below computes its own answer.
        Expression expr = lookupAnyCalculatedField(var);

        if (getDataStrategy() instanceof DomainDataStrategy) {
            DomainDataStrategy dds = (DomainDataStrategy)getDataStrategy();
            // Passing true resolves against the field list. A hit there wins; otherwise the domain
            // expansion is returned only when it is constant, and anything else gives null.
            Expression exprFromFieldList = dds.resolveCalculatedField(var, getExpressionEvaluator(), true);
            if (exprFromFieldList != null) {
                return exprFromFieldList;
            }
            Expression resolvedDomainField = dds.expandExpression((Variable)var);
            if (resolvedDomainField != null && ExpressionEvaluator.isConstantExpression(resolvedDomainField)) {
                return resolvedDomainField;
            }
            return null;
        }
        return expr;
    }

    public Expression translateDomainIds(Expression expr) {
        // A new mapper bound to the base query dataset is built on each call.
        return getDataStrategy().new DomainFieldMapper(getBaseQueryDataSet()).get(expr);
    }

    /**
     * For each collected field, an existing FieldReference column is left untouched. An existing
     * column with a different expression throws. One with the same expression and the same type is
     * skipped. One with the same expression but a different type is re-added with the compatible
     * type. Fields the query lacks are added and registered with the strategy by name.
     */
    public void applyToBaseQuery(AbstractSemanticLayerDataSet queryDS) {
        for (SemanticLayerField field : getBaseQueryFieldMap().values()) {
            ColumnInfo existingColumn = queryDS.getColumnInfo(field.getName());
            if (existingColumn != null) {
                if (existingColumn instanceof FieldReference) {
                    continue;
                }
                // Two calculations may share a field name only when they define it with the same
                // expression; otherwise the query build stops here instead of silently replacing
                // the column.
                if (!AbstractDataSet.equalsWithNull(existingColumn.getExpression(), field.getExpression())) {
                    throw new RuntimeException("overwriting expression '" + existingColumn.getExpression() +
                            "' with '" + field.getExpression() + "' on field '" + field.getName() + "'");
                }
                if (field.getType().equals(existingColumn.getType())) {
                    continue;
                }
                String compatType = TypeUtil.getCompatibleType(field.getType(), existingColumn.getType());
                CommonDomainDataStrategy.log.debug("different types requested for " + field.getName() + ": " + field.getType() +
                        " and " + existingColumn.getType());
                CommonDomainDataStrategy.log.debug("choosing " + compatType);
                // This changes the collected field object itself, so the map entry keeps the
                // compatible type and the addColumnInfo below adds it with that type.
                field.setType(compatType);
            }
            queryDS.addColumnInfo(field);
            dataStrategy.addQueryField(field.getName(), field.getType());
        }
        for (GroupDefinition group : getBaseQueryGroupMap().values()) {
            // Checked by column name so that a group already present, from another calculation or
            // an earlier call, is not added twice.
            if (queryDS.getGroup(group.getColumnName()) == null) {
                queryDS.addGroup(group.getColumnName(),
                        group.isAscending(), group.getGroupOrientation(), group.getGroupByExpression(),
                        group.getMaxMembers());
            }
        }
        if (baseQuerySortColumn != null) {
            queryDS.addSortOrder(baseQuerySortColumn.getColumnName(), baseQuerySortColumn.isAscending());
        }
        if (baseQueryFilter != null) {
            queryDS.addFilter(baseQueryFilter);
        }
        // Columns referenced only by the memory filter must also be fetched by the base query, or
        // the in-memory filter would have nothing to evaluate.
        resolveMissingFieldReferences(queryDS, this.memoryFilter);
    }

    /**
     * Acts only for a DataSetReference with a non-null expression. For each referenced name found
     * as a column of the referenced base dataset but absent from the reference, it clones the
     * column onto the reference. It then registers the column with the strategy by its id, not its
     * name.
     */
    public void resolveMissingFieldReferences(AbstractSemanticLayerDataSet queryDS, Expression expr) {
        if (!(queryDS instanceof DataSetReference) || (expr == null)) {
            return;
        }
        DataSetReference dsRef = (DataSetReference)queryDS;
        Set<String> calcFieldReferences = ExpressionEvaluator.getReferences(expr);
        for (String calcFieldRef : calcFieldReferences) {
            SemanticLayerField f = (SemanticLayerField)dsRef.getBaseDataSet().getColumnInfo(calcFieldRef);
            if ((f != null) && !dsRef.hasColumn(f.getName())) {
                CommonDomainDataStrategy.log.debug("adding missing field ref with id " + f.getId());
                dsRef.addColumnInfo((ColumnInfo)f.clone());
                dataStrategy.addQueryField(f.getId(), f.getType());
            }
        }
    }

    /**
     * Memory fields are always added to the dataset but registered with the strategy only when the
     * query does not yet know the name, so an earlier registration keeps its type.
     */
    public void applyToMemoryDataSet(AbstractSemanticLayerDataSet memDataSet) {
        for (SemanticLayerField memField : memoryFieldList) {
            memDataSet.addColumnInfo(memField);
            if (!dataStrategy.queryHasField(memField.getName())) {
                dataStrategy.addQueryField(memField.getName(), memField.getType());
            }
        }
        if (memorySortColumn != null) {
            memDataSet.addSortOrder(memorySortColumn.getColumnName(), memorySortColumn.isAscending());
        }
        if (getMemoryFilter() != null) {
            Expression finalFilter = getMemoryFilter();
            if (dataStrategy.isIgnoreTimeInTimestampFilter()) {
                // The timestamp-to-date rewrite uses the memory dataset's evaluator and happens
                // before the in-operator rewrite below, which always runs.
                finalFilter = new CommonDomainDataStrategy.TimestampToDate(memDataSet.getExpressionEvaluator()).get(finalFilter);
            }
            finalFilter = dataStrategy.shortCircuitInOperatorWithEmptyList(memDataSet.getExpressionEvaluator(), finalFilter);            
            memDataSet.addFilter(finalFilter);
        }
    }

    /**
     * Returns a copy of the parameter map without the parameters
     * that are used in the memory filter.
     */
    protected Map removeMemoryFilterParameters(Expression memoryFilter, Map params) throws Exception {
        // The caller's map is never modified; a null map yields an empty one.
        Map newParams = params == null ? new HashMap() : new HashMap(params);

        if (memoryFilter == null || params == null) {
            return newParams;
        }
        // References are found by parsing the filter's string form, and each found name removes
        // the parameter of that name; names absent from the map are ignored.
        String filterStr = memoryFilter.toString();
        Set<String> filterRefs = (new ExpressionVariableRefFinder()).find(filterStr);
        for (String ref : filterRefs) {
            newParams.remove(ref);
        }
        return newParams;
    }

    protected String getJavaTypeForField(String fieldName) {
        // The field name is first mapped to its query column by the strategy. The lookup requires
        // the evaluator to be a DataSetExpressionEvaluator, and an unknown column gives null.
        ColumnInfo ci =  ((DataSetExpressionEvaluator)getExpressionEvaluator()).getDataSet().getColumnInfo(
                dataStrategy.mapQueryColumn(fieldName));
        return ci == null ? null : ci.getType();
    }

    protected boolean isInMemory(Expression expr) {
        // Loading the whole dataset into memory makes every expression count as in-memory,
        // whatever it contains.
        return dataStrategy.isLoadEntireDatasetToMemory() || ExpressionEvaluator.isInMemory(expr);
    }

    protected SemanticLayerField createField(Expression expr, String type) {
        return createField(expr, null, type);
    }

    protected SemanticLayerField createField(Expression expr, String name, String type) {
        // Mapping happens first, so both the generated name and the stored expression use the
        // mapped ids.
        expr = dataStrategy.new DomainFieldMapper(getBaseQueryDataSet()).get(expr);

        if (name == null) {
            name = dataStrategy.generateFieldName(expr);
        }
        SemanticLayerField newField = new SemanticLayerField();
        newField.setName(name);
        newField.setType(type);
        if (expr != null) {
            // An expression is stored only when it differs from the name, both as text and as an
            // unquoted variable name. A Variable whose unquoted full name equals name therefore
            // becomes a plain column with no data set expression.
            if (!expr.toString().equals(name) &&
                !(expr instanceof Variable &&
                (((Variable)expr).getFullName(Variable.QuoteType.NONE).equals(name)))) {
                newField.setDataSetExpression(expr.toString());
            }
        }
        return newField;
    }

    protected String createBaseQueryField(Expression expr, String baseFieldType) {
        return createBaseQueryField(expr, baseFieldType, null);
    }

    protected String createBaseQueryField(Expression expr, String baseFieldType, String columnType) {
        SemanticLayerField newField = createField(expr, baseFieldType);
        // The two-argument overload passes null here.
        newField.setProperty("columnType", columnType);
        baseQueryFieldMap.put(newField.getName(), newField);
        return newField.getName();
    }

    protected String createBaseQueryGroup(Expression expr, String baseFieldType, boolean ascending) {
        return createBaseQueryGroup(expr, baseFieldType, ascending, GroupDefinition.GroupOrientation.NONE,
                    null);
    }

    protected String createBaseQueryGroup(Expression expr, String baseFieldType, boolean ascending,
                GroupDefinition.GroupOrientation orientation, String groupByExpression) {
        String newFieldName = createBaseQueryField(expr, baseFieldType);
        // Stored with no dataset and a maximum member count of Integer.MAX_VALUE, keyed by the new
        // field's name.
        baseQueryGroupMap.put(newFieldName, new GroupDefinition((DataSet)null, newFieldName, ascending,
                orientation, groupByExpression, Integer.MAX_VALUE));
        return newFieldName;
    }

    public String getType() {
        return type;
    }

    public String getName() {
        return name;
    }

    public String getFieldName() {
        return fieldName;
    }

    protected CommonDomainDataStrategy getDataStrategy() {
        return dataStrategy;
    }

    public Map<String, SemanticLayerField> getBaseQueryFieldMap() {
        return baseQueryFieldMap;
    }

    public Map<String, GroupDefinition> getBaseQueryGroupMap() {
        return baseQueryGroupMap;
    }

    public void setBaseQuerySortColumn(String sortColumnName, boolean ascending) {
        // Each call builds a new SortColumn, replacing any earlier one.
        this.baseQuerySortColumn = new SortColumn(sortColumnName, ascending);
    }

    public SortColumn getBaseQuerySortColumn() {
        return baseQuerySortColumn;
    }

    public void setMemoryFieldList(List<SemanticLayerField> memoryFieldList) {
        this.memoryFieldList = memoryFieldList;
    }

    public List<SemanticLayerField> getMemoryFieldList() {
        return memoryFieldList;
    }

    public void setMemorySortColumn(SortColumn memorySortColumn) {
        this.memorySortColumn = memorySortColumn;
    }

    public SortColumn getMemorySortColumn() {
        return memorySortColumn;
    }

    public void setMemoryFilter(Expression memoryFilter) {
        this.memoryFilter = memoryFilter;
    }

    public Expression getMemoryFilter() {
        return memoryFilter;
    }

    public Expression getBaseQueryFilter() {
        return baseQueryFilter;
    }

    public void setBaseQueryFilter(Expression baseQueryFilter) {
        this.baseQueryFilter = baseQueryFilter;
    }

    public void addMemoryField(String name, String type, Expression expression) {
        // With no expression the field is the variable of that name, which createField compares
        // against name when deciding whether to store an expression.
        if (expression == null) {
            expression = getExpressionEvaluator().getVariable(name);
        }
        SemanticLayerField newField = createField(expression, name, type);
        memoryFieldList.add(newField);
    }

    protected ExpressionEvaluator getExpressionEvaluator() {
        return evaluator;
    }

    protected GenericDataSet getBaseQueryDataSet() {
        return baseQueryDataSet;
    }

    public void setAggregateExpression(Expression aggregateExpression) {
        this.aggregateExpression = aggregateExpression;
    }

    public Expression getAggregateExpression() {
        return aggregateExpression;
    }

    public void log() {
        // Does nothing unless debug logging is on.
        if (CommonDomainDataStrategy.log.isDebugEnabled()) {
            CommonDomainDataStrategy.log.debug("");
            CommonDomainDataStrategy.log.debug("hybrid calc " + this.getClass().getSimpleName());
            if (name != null) {
                CommonDomainDataStrategy.log.debug("for field " + name + " (" + type + ")");
            }
            if (aggregateExpression != null) {
                CommonDomainDataStrategy.log.debug("agg expression: " + aggregateExpression);
            }
            for (SemanticLayerField f : memoryFieldList) {
                CommonDomainDataStrategy.log.debug("mem field " + f.getName() + ": expr = " + f.getDataSetExpression() + ", type = " + f.getType());
            }
            for (SemanticLayerField f : baseQueryFieldMap.values()) {
                CommonDomainDataStrategy.log.debug("base query field " + f.getName() + ": expr = " + f.getDataSetExpression() + ", type = " + f.getType());
            }
            for (GroupDefinition g : baseQueryGroupMap.values()) {
                CommonDomainDataStrategy.log.debug("base query group " + g.getColumnName());
            }
            if (baseQueryFilter != null) {
                CommonDomainDataStrategy.log.debug("base query filter: " + baseQueryFilter);
            }
            if (memoryFilter != null) {
                CommonDomainDataStrategy.log.debug("mem filter: " + memoryFilter);
            }
        }
    }
}
