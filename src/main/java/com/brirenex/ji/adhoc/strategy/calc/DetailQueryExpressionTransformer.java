package com.brirenex.ji.adhoc.strategy.calc;

import com.brirenex.commons.dataset.GenericDataSet;
import com.brirenex.commons.dataset.expr.CalculatedFieldTransformer;
import com.brirenex.commons.dataset.expr.Expression;
import com.brirenex.commons.dataset.expr.ExpressionEvaluator;
import com.brirenex.commons.dataset.expr.Variable;
import com.brirenex.ji.adhoc.strategy.CommonDomainDataStrategy;
import com.brirenex.ji.adhoc.strategy.CompiledDomainQuery;

/**
 * Expression transformer used in detail query mode
 * Actual grouping and aggregating is done in memory so we need to 
 * pull back the fields we need without aggregating them in the base query
 */
public class DetailQueryExpressionTransformer extends
		HybridAggregateTransformer {

	public DetailQueryExpressionTransformer(
			CommonDomainDataStrategy commonDomainDataStrategy,
			GenericDataSet baseQueryDS,
			AggregateInfo aggInfo,
			CompiledDomainQuery cq) {
		super(commonDomainDataStrategy, baseQueryDS, aggInfo, cq);
	}
	
	@Override
	public Expression generateExpression() {
		//create and expression for the column referenced in the aggregate field
		Variable fieldVar = getExpressionEvaluator().getVariable(getFieldName());
		//work through it adding complex calculated fields but not aggregating until the end
		Expression expandedExpr = new CalculatedFieldTransformer(getExpressionEvaluator(), this).get(fieldVar);
		return create(expandedExpr, false);
	}

	@Override
	public Expression createAggregate(Expression expr) {
		return create(expr, true);
	}
	
	protected Expression create(Expression expr, boolean doAggregate) {
		// Domain ids must be mapped to base query names before fields are created.
		expr = getDataStrategy().new DomainFieldMapper(getBaseQueryDataSet(), getCompiledQuery()).get(expr);

		Expression resultExpr;
		// A plain expression that is not in memory is fetched as one base field of the column's
		// type, then aggregated in memory if requested.
		if ((!ExpressionEvaluator.isAggregate(expr)) && (!isInMemory(expr))) {
			String baseFieldName = createBaseQueryField(expr, getType());
			//pull the column and nothing else back 
			Variable baseVar = getExpressionEvaluator().getVariable(baseFieldName);
			if (doAggregate && applyAggregate()) {
				resultExpr = getExpressionEvaluator().getOperator(getAggregateFunction(), new Expression[]{baseVar});
			} else {
				resultExpr = baseVar;
			}
		} else {  //add fields for all the variables we find
			//calculated fields will never be in the base query so they won't show up here
			//look up Java Types first so the base query fields get the right types
			for (Variable var : ExpressionEvaluator.getVariables(expr)) {
				String type = getJavaTypeForField(var.getFullName());
				// A quoted name with no type known falls back to the unquoted name's type.
				if (var.getQuoteType() != Variable.QuoteType.NONE && (type == null || "".equals(type))) {
					type = getJavaTypeForField(var.getFullName(Variable.QuoteType.NONE));
				}
				createBaseQueryField(var, type);
			}
			//now apply the aggregate if needed
			if (doAggregate && !ExpressionEvaluator.isAggregate(expr) && applyAggregate()) {
				resultExpr = getExpressionEvaluator().getOperator(getAggregateFunction(), new Expression[]{expr});
			} else {
				resultExpr = expr;
			}
		}
		return resultExpr;
	}

	@Override
	public Expression createConstantAggregate(Expression expr) {
		return this.getAggregateExpressionForConstant(expr);	
	}

	@Override
	public Expression lookupExpression(Variable var) {
		return lookupMetadataCalcFieldsAndInMemoryExpressions(var);
	}

}
