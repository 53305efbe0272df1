/*
 * Holds one calculation split into two parts: fields, groups, a sort and a filter to push into a
 * base query dataset, and fields, a sort and a filter to evaluate on an in-memory dataset. A
 * subclass fills both parts through createBaseQueryField, createBaseQueryGroup, addMemoryField and
 * the setters (SortCalculation does this in init), and applyToBaseQuery and applyToMemoryDataSet
 * then copy them into the target datasets. Both apply methods register fields they add with the
 * compiled query. Every field expression is first rewritten by the strategy's DomainFieldMapper.
 * The class also acts as the ExpressionLookup for CalculatedFieldTransformer and resolves
 * variables through the data strategy's calculated fields.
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
import com.brirenex.commons.dataset.expr.ExpressionFieldNameGenerator;
import com.brirenex.commons.dataset.expr.TypeUtil;
import com.brirenex.commons.dataset.expr.Variable;
import com.brirenex.commons.formula.Field;
import com.brirenex.commons.semantic.dsimpl.AbstractSemanticLayerDataSet;
import com.brirenex.commons.semantic.dsimpl.DataSetReference;
import com.brirenex.commons.semantic.dsimpl.FieldReference;
import com.brirenex.commons.semantic.dsimpl.SemanticLayerField;
import com.brirenex.ji.adhoc.strategy.CommonDomainDataStrategy;
import com.brirenex.ji.adhoc.strategy.CompiledDomainQuery;
import com.brirenex.ji.adhoc.strategy.DomainDataStrategy;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HybridCalculation implements CalculatedFieldTransformer.ExpressionLookup {
    private CommonDomainDataStrategy dataStrategy;
    private GenericDataSet baseQueryDataSet;
    private ExpressionEvaluator evaluator;
    private String name;
    private String fieldName;
    private String type;
    private Expression aggregateExpression;
    /**
     * Base query fields keyed by field name, so a later field with the same name replaces the
     * earlier entry.
     */
    private Map<String, SemanticLayerField> baseQueryFieldMap = new HashMap<>();
    /**
     * Groups keyed by the column name of the base query field they group on.
     */
    private Map<String, GroupDefinition> baseQueryGroupMap = new HashMap<>();
    private SortColumn baseQuerySortColumn;
    private Expression baseQueryFilter;
    /**
     * A list, not a map, so the same memory field name can appear twice.
     */
    private List<SemanticLayerField> memoryFieldList = new ArrayList<>();
    private SortColumn memorySortColumn;
    private Expression memoryFilter;
    /**
     * Set only by the full constructor; setup leaves it untouched, so getCompiledQuery returns
     * null unless that constructor was used.
     */
    private CompiledDomainQuery cq;
    /**
     * Starts true; a subclass clears it when the calculation forces work in memory that a
     * pushed-down limit would cut short.
     */
    private boolean canPushDownLimit = true;

    public HybridCalculation() {        
    }

    
    public HybridCalculation(CommonDomainDataStrategy commonDomainDataStrategy, ExpressionEvaluator evaluator,
            GenericDataSet baseQueryDS, String name, String fieldName, String type, CompiledDomainQuery cq) {
        this.dataStrategy = commonDomainDataStrategy;
        this.evaluator = evaluator;
        this.baseQueryDataSet = baseQueryDS;
        this.name = name;
        this.fieldName = fieldName;
        this.type = type;
        this.cq = cq;
    }

    /**
     * Sets the same three collaborators as the full constructor, for instances made with the
     * no-argument constructor; name, fieldName, type and cq are not touched.
     */
    public void setup(CommonDomainDataStrategy commonDomainDataStrategy, ExpressionEvaluator evaluator,
            GenericDataSet baseQueryDS) {
        this.dataStrategy = commonDomainDataStrategy;
        this.evaluator = evaluator;
        this.baseQueryDataSet = baseQueryDS;    
    }
    
    public void init() {
    }

    /**
     * Callback used by CalculatedFieldTransformer while expanding variables; this default expands
     * any calculated field the strategy knows.
     */
    public Expression lookupExpression(Variable var) {
        return lookupAnyCalculatedField(var);
    }

    public Expression lookupAnyCalculatedField(Variable var) {
        return getDataStrategy().resolveCalculatedField(var, getExpressionEvaluator());
    }


    /**
     * For a DomainDataStrategy the first lookup's result is discarded: the field-list lookup (flag
     * true) wins, then a domain expansion is accepted only if it is constant or must run in
     * memory, and otherwise null is returned so the variable stays unexpanded. Other strategies
     * get the plain calculated-field lookup.
     */
    public Expression lookupMetadataCalcFieldsAndInMemoryExpressions(Variable var) {
        Expression expr = lookupAnyCalculatedField(var);
        if (getDataStrategy() instanceof DomainDataStrategy) {
            DomainDataStrategy dds = (DomainDataStrategy) getDataStrategy();
            Expression exprFromFieldList = dds.resolveCalculatedField(var, getExpressionEvaluator(), true);
            if (exprFromFieldList != null) {
                return exprFromFieldList;
            }
            Expression resolvedDomainField = dds.expandExpression(var);
            if (resolvedDomainField != null
                    && (ExpressionEvaluator.isConstantExpression(resolvedDomainField) || ExpressionEvaluator
                            .isInMemory(resolvedDomainField))) {
                return resolvedDomainField;
            }
            return null;
        }
        return expr;
    }

    /**
     * Applies the same domain-id rewrite that createField applies to every field expression.
     */
    public Expression translateDomainIds(Expression expr) {
        return getDataStrategy().new DomainFieldMapper(getBaseQueryDataSet(), getCompiledQuery()).get(expr);
    }

    /**
     * Merges the collected fields into queryDS. isInResultSet is always copied onto an existing
     * column. An existing ordinary column must carry the same expression (null equals null), or a
     * RuntimeException is thrown. Differing types are widened on both sides to the compatible
     * type. Only a field new to queryDS is registered with the compiled query: an existing column
     * is already reached through its query field, and its physical name is no query field id.
     */
    public void applyToBaseQuery(AbstractSemanticLayerDataSet queryDS) throws Exception {
        // Runs before the group loop, so each group's column is already in queryDS when its group
        // is added.
        for (SemanticLayerField field : getBaseQueryFieldMap().values()) {
            ColumnInfo existingColumn = queryDS.getColumnInfo(field.getName());
            if (existingColumn != null) {
            	existingColumn.setInResultSet(field.isInResultSet());
                // isInResultSet was copied above, before this branch, so it still reaches
                // references and unavailable fields.
                if (existingColumn instanceof FieldReference 
                        || (existingColumn instanceof SemanticLayerField && !((SemanticLayerField) existingColumn).isAvailableField())) {
                    // references and unavailable fields are left as they are
                } else {
                    if (!AbstractDataSet.equalsWithNull(existingColumn.getExpression(), field.getExpression())) {
                        throw new RuntimeException("overwriting expression '" + existingColumn.getExpression() + "' with '"
                                + field.getExpression() + "' on field '" + field.getName() + "'");
                    }
                    if (!field.getType().equals(existingColumn.getType())) {
                        // Both the collected field and the existing column take the compatible
                        // type, so both sides of the merge report the same type afterwards.
                        String compatType = TypeUtil.getCompatibleType(field.getType(), existingColumn.getType());
                        CommonDomainDataStrategy.log.debug("different types requested for " + field.getName() + ": " + field.getType() + " and "
                                + existingColumn.getType());
                        CommonDomainDataStrategy.log.debug("choosing " + compatType);
                        field.setType(compatType);
                        existingColumn.setType(compatType);
                    }
                }
            } else {
                queryDS.addColumnInfo(field);
                getCompiledQuery().addQueryField(field.getName(), field.getType());
            }
        }
        for (GroupDefinition group : getBaseQueryGroupMap().values()) {
            // A group already present keeps its own direction and orientation; the collected
            // definition is then ignored.
            if (queryDS.getGroup(group.getColumnName()) == null) {
                queryDS.addGroup(group.getColumnName(), group.isAscending(), group.getGroupOrientation());
            }
        }
        if (baseQuerySortColumn != null) {
            // Appended without a duplicate check, so applying the same calculation twice adds the
            // sort twice.
            queryDS.addSortOrder(baseQuerySortColumn.getColumnName(), baseQuerySortColumn.isAscending());
        }
        if (baseQueryFilter != null) {
            queryDS.addFilter(baseQueryFilter);
        }
        // Adds columns that the in-memory filter reads but the query dataset lacks, so the rows
        // fetched by the query carry them.
        resolveMissingFieldReferences(queryDS, memoryFilter);        
    }
    
    /**
     * Acts only on a DataSetReference with a non-null expression. Each reference is looked up in
     * the underlying base dataset; the cast requires those columns to be SemanticLayerField. A
     * column missing from the reference gets a clone, not the base dataset's own column object,
     * and is registered with the compiled query under its id, not its name.
     */
    public void resolveMissingFieldReferences(AbstractSemanticLayerDataSet queryDS, Expression expr) throws Exception {
        if (queryDS instanceof DataSetReference && expr != null) {
            DataSetReference dsRef = (DataSetReference) queryDS;
            for(String calcFieldRef : ExpressionEvaluator.getReferences(expr))  {
                SemanticLayerField f = (SemanticLayerField) dsRef.getBaseDataSet().getColumnInfo(calcFieldRef);
                if (f != null && !dsRef.hasColumn(f.getName())) {
                    CommonDomainDataStrategy.log.debug("adding missing field ref with id " + f.getId());
                    dsRef.addColumnInfo((ColumnInfo) f.clone());
                    getCompiledQuery().addQueryField(f.getId(), f.getType());
                }                            
            }        
        }
    }
    
    /**
     * Walks the references of a calculated field's metadata expression and registers with the
     * compiled query each referenced source column that is not already a memory column, not
     * already a query field and not the field's remap target. Nested calculated fields are
     * followed recursively. The id is registered before the recursive call, and that is what lets
     * the queryHasField check stop a second visit.
     */
    private void resolveMissingFieldReferencesForMemDS(AbstractSemanticLayerDataSet memDataSet, Field field) throws Exception {
        // if expr is not null it may contain field name references
        // instead of ids that must be added to the query dataset
        Expression expr = dataStrategy.resolveMetadataCalculatedField(field);
        GenericDataSet sourceDataSet = memDataSet.getSource();
        // Without a source dataset no referenced columns can be resolved, so nothing is
        // propagated.
        if(sourceDataSet == null) {
          return;
        }
        for(String calcFieldRef : ExpressionEvaluator.getReferences(expr))  {
            Field calcField = sourceDataSet.getColumnInfo(calcFieldRef);
            if (calcField != null && !memDataSet.hasColumn(calcField.getName()) && 
                    !getCompiledQuery().queryHasField(calcField.getId()) && !isRemapField(field, calcField)) {
                CommonDomainDataStrategy.log.debug("propagating to query missing field ref with id " + calcField.getId());
                getCompiledQuery().addQueryField(calcField.getId(), calcField.getType());            

                if (calcField.isCalculated()) {
                    resolveMissingFieldReferencesForMemDS(memDataSet, calcField);
                }
            }                            
        }
          
    }

    /**
     * True only if the compiled query has a query field under baseField's name and that query
     * field's name equals field's name. Example: base field Profit mapped to query field
     * Profit_raw makes Profit_raw a remap field, so it is not added again.
     */
    boolean isRemapField(Field baseField, Field field) throws Exception {
        if (!cq.queryHasField(baseField.getName())) {
            // not a remap field
            return false;
        }
        return (field.getName().equals(cq.getQueryField(baseField.getName()).getName()));
    }

    public void applyToMemoryDataSet(AbstractSemanticLayerDataSet memDataSet) throws Exception {
        for (SemanticLayerField memField : memoryFieldList) {
            // check if metadata or domain calc refers to other fields/calc fields
            // to be propagated to query				
            if (memField.isCalculated() && !hasMemoryField(memDataSet, memField)) {
                resolveMissingFieldReferencesForMemDS(memDataSet, memField);
            }
            // Added even when the dataset already has a column of that name; only the reference
            // walk above is skipped then.
            addMemoryField(memDataSet, memField);
        }
        if (memorySortColumn != null) {
            memDataSet.addSortOrder(memorySortColumn.getColumnName(), memorySortColumn.isAscending());
        }
        if (getMemoryFilter() != null) {
            Expression finalFilter = getMemoryFilter();
            // Both rewrites use the memory dataset's evaluator, so they bind to its columns.
            // Timestamp comparisons are turned into date comparisons first, then IN tests against
            // an empty list are short-circuited.
            if (dataStrategy.isIgnoreTimeInTimestampFilter()) {
                finalFilter = new CommonDomainDataStrategy.TimestampToDate(memDataSet.getExpressionEvaluator()).get(finalFilter);
            }            
            finalFilter = dataStrategy.doShortCircuitInOperatorWithEmptyList(memDataSet.getExpressionEvaluator(), finalFilter);
            memDataSet.addFilter(finalFilter);
        }
    }

    /**
     * Adds only memory fields whose dataset expression parses to a constant. Fields with no
     * dataset expression (plain pass-through columns, see createField) are skipped. Each
     * expression string is parsed again here.
     */
    public void applyConstantFieldsToMemoryDataSet(AbstractSemanticLayerDataSet memDataSet) throws Exception {
        for (SemanticLayerField memField : memoryFieldList) {
            String exprString = memField.getDataSetExpression();
            if (exprString != null) {
                Expression memExpr = getExpressionEvaluator().parseExpression(exprString);
                if (ExpressionEvaluator.isConstantExpression(memExpr)) {
                    addMemoryField(memDataSet, memField);
                }
            }
        }
    }

    private void addMemoryField(AbstractSemanticLayerDataSet memDataSet, SemanticLayerField memField) throws Exception {
        memDataSet.addColumnInfo(memField);
        // The column goes into the dataset on every call, but its name is registered with the
        // compiled query only once.
        if (!getCompiledQuery().queryHasField(memField.getName())) {
            getCompiledQuery().addQueryField(memField.getName(), memField.getType());            
        }
    }
    
    private boolean hasMemoryField(AbstractSemanticLayerDataSet dataSet, SemanticLayerField field ) {
        return dataSet.hasColumn(field.getName());
    }

    protected String getJavaTypeForField(String fieldName) {
        // Requires the evaluator to be a DataSetExpressionEvaluator; the query column name is
        // mapped through the compiled query before lookup, and an unknown column yields null.
        ColumnInfo ci = ((DataSetExpressionEvaluator) getExpressionEvaluator()).getDataSet()
                .getColumnInfo(getCompiledQuery().mapQueryColumn(fieldName));
        return (ci == null) ? null : ci.getType();
    }

    protected boolean isInMemory(Expression expr) {
        // When the strategy loads the whole dataset into memory this is true for any expression.
        return dataStrategy.isLoadEntireDatasetToMemory() || ExpressionEvaluator.isInMemory(expr);        
    }

    /**
     * Rewrites domain ids first; a null name is generated from the rewritten expression. A dataset
     * expression is stored only when the expression differs from the name both as a string and as
     * an unquoted variable name. Example: variable Sales named Sales gives a pass-through column
     * with no expression, while Sales * 2 named Double gives a column computed from Sales * 2.
     */
    protected SemanticLayerField createField(Expression expr, String name, String type) {
        expr = dataStrategy.new DomainFieldMapper(getBaseQueryDataSet(), getCompiledQuery()).get(expr);
        if (name == null) {
            ExpressionFieldNameGenerator fieldNameGenerator = new ExpressionFieldNameGenerator();
            name = fieldNameGenerator.getGeneratedName(expr);
        }
        SemanticLayerField newField = new SemanticLayerField();
        newField.setName(name);
        newField.setType(type);        
        if (expr != null && !expr.toString().equals(name) && !(expr instanceof Variable && ((Variable)expr).getFullName(Variable.QuoteType.NONE).equals(name))) {
             newField.setDataSetExpression(expr.toString());
        }
        return newField;
    }

    /**
     * Always uses a generated name, which callers then use as the column to sort or group on.
     */
    protected String createBaseQueryField(Expression expr, String baseFieldType) {
        SemanticLayerField newField = createField(expr, null, baseFieldType);
        baseQueryFieldMap.put(newField.getName(), newField);
        return newField.getName();
    }

    protected String createBaseQueryGroup(Expression expr, String baseFieldType, boolean ascending) {
        return createBaseQueryGroup(expr, baseFieldType, ascending, GroupDefinition.GroupOrientation.NONE);
    }
    
    protected String createBaseQueryGroup(Expression expr, String baseFieldType, boolean ascending, GroupDefinition.GroupOrientation orientation) {
        String newFieldName = createBaseQueryField(expr, baseFieldType);
        // The definition carries no dataset; applyToBaseQuery re-creates the group on the query
        // dataset from its column name, direction and orientation.
        baseQueryGroupMap.put(newFieldName, new GroupDefinition((DataSet) null, newFieldName, ascending, orientation));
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

    /**
     * One base query sort per calculation; a later call replaces the earlier sort.
     */
    public void setBaseQuerySortColumn(String sortColumnName, boolean ascending) {
        this.baseQuerySortColumn = new SortColumn(sortColumnName, ascending);
    }

    public SortColumn getBaseQuerySortColumn() {
        return baseQuerySortColumn;
    }

    /**
     * Stores the given list itself, so later addMemoryField calls append to the caller's list.
     */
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

    public boolean canPushDownLimit() {
        return canPushDownLimit;
    }

    public void setCanPushDownLimit(boolean canPushDownLimit) {
        this.canPushDownLimit = canPushDownLimit;
    }

    /**
     * Memory fields are computed, so a null expression is rejected. A null name gets a generated
     * one through createField.
     */
    public void addMemoryField(String name, String type, Expression expression) {
        if (expression == null) {
            throw new RuntimeException("expression should not be null for memory data set");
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
        // The guard keeps the string building off the path when debug logging is disabled.
        if (CommonDomainDataStrategy.log.isDebugEnabled()) {
            CommonDomainDataStrategy.log.debug("");
            CommonDomainDataStrategy.log.debug("hybrid calc " + getClass().getSimpleName());
            if (name != null) {
                CommonDomainDataStrategy.log.debug("for field " + name + " (" + type + ")");
            }
            if (aggregateExpression != null) {
                CommonDomainDataStrategy.log.debug("agg expression: " + aggregateExpression);
            }
            for (SemanticLayerField f: memoryFieldList) {
                CommonDomainDataStrategy.log.debug("mem field " + f.getName() + ": expr = " +f.getDataSetExpression() + ", type = "+f.getType());
            }
            for (SemanticLayerField f: baseQueryFieldMap.values()) {
                CommonDomainDataStrategy.log.debug("base query field " + f.getName() + ": expr = " +f.getDataSetExpression() + ", type = "+f.getType());
            }
            for (GroupDefinition g: baseQueryGroupMap.values()) {
                CommonDomainDataStrategy.log.debug("base query group " + g.getColumnName());
            }
            if(baseQueryFilter != null) {
                CommonDomainDataStrategy.log.debug("base query filter: " + baseQueryFilter);
            }
            if (memoryFilter != null) {
                CommonDomainDataStrategy.log.debug("mem filter: " + memoryFilter);
            }
        }
    }

    
    /**
     * Splits an expression that is a negated variable. The base query receives the variable
     * without its negation, and the in-memory part is a quoted variable of the same full name with
     * the negation put back. Any other expression, or a variable that is not negated, passes
     * through unchanged with no in-memory part.
     */
    protected static class NotVariableExpressionHandler {

        private Expression baseQueryExpression;
        private Expression inMemoryExpression;

        public NotVariableExpressionHandler(ExpressionEvaluator eval, Expression expr) {
            baseQueryExpression = expr;

            if (expr instanceof Variable) {
                Variable var = (Variable) expr;
                Variable baseVar = var;
                if (var.isNot()) {
                    // A clone is changed, so the caller's variable keeps its negation.
                    baseVar = (Variable) var.clone();
                    baseVar.setNot(false);
                    inMemoryExpression = eval.getQuotedVariable(baseVar.getFullName()).not(var.isNot());
    
                    baseQueryExpression = baseVar;
                }
            }
        }

        public Expression getBaseQueryExpression() {
            return baseQueryExpression;
        }

        public boolean hasInMemoryExpression() {
            return inMemoryExpression != null;
        }

        public Expression getInMemoryExpression() {
            return inMemoryExpression;
        }
    }

    
    protected CompiledDomainQuery getCompiledQuery() {
        return cq;
    }


}
