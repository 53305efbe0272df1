/*
 * Sorts a report by one field, choosing from its expanded sort expression whether the sort runs in
 * the base query or in memory. init builds the expression and adds the memory columns that carry
 * the in-memory part.
 */
package com.brirenex.ji.adhoc.strategy.calc;

import com.brirenex.commons.dataset.GenericDataSet;
import com.brirenex.commons.dataset.SortColumn;
import com.brirenex.commons.dataset.expr.CalculatedFieldTransformer;
import com.brirenex.commons.dataset.expr.Expression;
import com.brirenex.commons.dataset.expr.ExpressionEvaluator;
import com.brirenex.commons.dataset.expr.Variable;
import com.brirenex.ji.adhoc.strategy.CommonDomainDataStrategy;
import com.brirenex.ji.adhoc.strategy.CompiledDomainQuery;

import java.util.Objects;
import java.util.Optional;

public class SortCalculation extends HybridCalculation {
    private final boolean ascending;

    public SortCalculation(CommonDomainDataStrategy dataStrategy,
            ExpressionEvaluator eval, GenericDataSet baseQueryDS, String name, String fieldName,
            boolean ascending, CompiledDomainQuery cq) {
        // The type comes from the adhoc field named fieldName, so that field must exist.
        super(dataStrategy, eval, baseQueryDS, name, fieldName, dataStrategy.getAdhocData().findField(fieldName).getType(), cq);
        this.ascending = ascending;
    }

    @Override
    public void init() {
        // A null expression means nothing is evaluated in memory and no memory field is added.
        Expression expr = generateExpression();
        if (expr != null) {
            addMemoryField(getName(), getType(), expr);
            // no need to duplicate a field to memory ds if sorting by
            // a field selected in the query
            if (!Objects.equals(getName(), getFieldName())) {
                addMemoryField(getFieldName(), getType(), expr);
            }
        }
    }

    @Override
    protected boolean isInMemory(Expression expr) {
        // Ignores the expression; only the compiled query's in-memory sorting setting decides.
        return getCompiledQuery().isInMemorySorting();
    }

    /**
     * Expands the field through this class's lookupExpression. A constant expression needs no sort
     * and returns null. An in-memory expression blocks the limit push-down, fetches each
     * non-parameter variable as a base query field, sorts in memory and returns the whole
     * expression for the memory column. Otherwise the base query sorts on a field built from the
     * expression without its negation, and any in-memory negation is returned.
     */
    protected Expression generateExpression() {
        Expression queryFilter = null;
        Variable fieldVar = getExpressionEvaluator().getVariable(getFieldName());
        Expression expandedExpr =  new CalculatedFieldTransformer(getExpressionEvaluator(), this).get(fieldVar);
        if (ExpressionEvaluator.isConstantExpression(expandedExpr)) {
            return null;
        } else if (isInMemory(expandedExpr)) {
            // cannot push down sorting or limit because the sort expression can't be pushed down            
            setCanPushDownLimit(false);
            setMemorySortColumn(new SortColumn(getName(), ascending));
            for (Variable var : ExpressionEvaluator.getVariables(expandedExpr)) {
                // Query parameters are not columns, so no base query field is made for them.
                if (!getCompiledQuery().getQueryParameters().containsKey(var.getName())) {
                    createBaseQueryField(var, var.getJavaType());
                }
            }
            queryFilter = expandedExpr;
        } else {
            NotVariableExpressionHandler hdlr = new NotVariableExpressionHandler(getExpressionEvaluator(), expandedExpr);
            String sortFieldName = createBaseQueryField(hdlr.getBaseQueryExpression(), getType());
            setBaseQuerySortColumn(sortFieldName, ascending);
            Optional<HybridCalculation> groupCalculation = getCompiledQuery().getGroupCalculation(getName());
            // When a group calculation exists under the same name, the rows are sorted again in
            // memory as well.
            if (groupCalculation.isPresent()) {
                setMemorySortColumn(new SortColumn(getName(), ascending));
            }
            if (hdlr.hasInMemoryExpression()) {
                queryFilter = hdlr.getInMemoryExpression();
            }
        }
        return queryFilter;
    }
    
    @Override
    public Expression lookupExpression(Variable var) {
        return lookupMetadataCalcFieldsAndInMemoryExpressions(var);
    }    
}
