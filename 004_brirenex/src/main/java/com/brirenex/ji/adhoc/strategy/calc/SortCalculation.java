/*
 * Decides whether a field is sorted in memory or by the base query. The field's variable is
 * expanded by a CalculatedFieldTransformer that uses this calculation for lookups. A constant or
 * in-memory expansion gets a memory sort column on the calculation's name and is returned as is.
 * Any other expansion becomes a generated base query field with a base query sort, and a variable
 * for that field is returned. The shorter constructor passes Integer.MAX_VALUE as maxMembers.
 */
package com.brirenex.ji.adhoc.strategy.calc;

import com.brirenex.commons.dataset.GenericDataSet;
import com.brirenex.commons.dataset.SortColumn;
import com.brirenex.commons.dataset.expr.CalculatedFieldTransformer;
import com.brirenex.commons.dataset.expr.Expression;
import com.brirenex.commons.dataset.expr.ExpressionEvaluator;
import com.brirenex.commons.dataset.expr.Variable;
import com.brirenex.ji.adhoc.strategy.CommonDomainDataStrategy;

public class SortCalculation extends GroupCalculation {

    public SortCalculation(CommonDomainDataStrategy dataStrategy, ExpressionEvaluator eval,
                                GenericDataSet baseQueryDS, String name, String fieldName,
                                boolean ascending, int maxMembers) {
        super(dataStrategy, eval, baseQueryDS, name, fieldName, ascending, maxMembers);
    }

    public SortCalculation(CommonDomainDataStrategy dataStrategy, ExpressionEvaluator eval,
                                GenericDataSet baseQueryDS, String name, String fieldName,
                                boolean ascending) {
        this(dataStrategy, eval, baseQueryDS, name, fieldName, ascending, Integer.MAX_VALUE);
    }

    @Override
    protected Expression generateExpression() {
        Variable fieldVar = getExpressionEvaluator().getVariable(getFieldName());
        // Passing this makes the transformer call back into lookupExpression, and so into the data
        // strategy, for each calculated field it meets.
        Expression expandedExpr = new CalculatedFieldTransformer(getExpressionEvaluator(), this).get(fieldVar);
        // constant or in-memory expressions are sorted in memory; anything else is sorted by the base query
        if (ExpressionEvaluator.isConstantExpression(expandedExpr) || isInMemory(expandedExpr)) {
            setMemorySortColumn(new SortColumn(getName(), isAscending()));
            return expandedExpr;
        }
        // The generated field takes this calculation's type, and its name is the sort column used
        // on the query.
        String sortFieldName = createBaseQueryField(expandedExpr, getType());
        setBaseQuerySortColumn(sortFieldName, isAscending());
        // Callers get a reference to the base query column instead of the expanded expression, so
        // memory-side code reads the already computed value.
        return getExpressionEvaluator().getVariable(sortFieldName);
    }
}
