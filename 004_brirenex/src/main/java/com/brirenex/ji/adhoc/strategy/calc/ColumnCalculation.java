package com.brirenex.ji.adhoc.strategy.calc;

import com.brirenex.commons.adhoc.AdhocField;
import com.brirenex.commons.dataset.GenericDataSet;
import com.brirenex.commons.dataset.expr.AbstractOperator;
import com.brirenex.commons.dataset.expr.CalculatedFieldTransformer;
import com.brirenex.commons.dataset.expr.Expression;
import com.brirenex.commons.dataset.expr.ExpressionEvaluator;
import com.brirenex.commons.dataset.expr.ExpressionTransformer;
import com.brirenex.commons.dataset.expr.Operator;
import com.brirenex.commons.dataset.expr.RatioAggregateTransformer;
import com.brirenex.commons.dataset.expr.TwoLevelExpression;
import com.brirenex.commons.dataset.expr.Variable;
import com.brirenex.commons.formula.Field;
import com.brirenex.ji.adhoc.strategy.CommonDomainDataStrategy;

import java.util.Set;

/**
 * Builds one aggregate column. Either the whole calculation is pushed into the base query, or the
 * details are pulled back and aggregated in memory.
 */
public class ColumnCalculation extends HybridAggregateTransformer {
	private boolean pushDown;
	
	public ColumnCalculation(CommonDomainDataStrategy dataStrategy, GenericDataSet baseQueryDS, AggregateInfo aggInfo, boolean pushDown) {
		super(dataStrategy, baseQueryDS, aggInfo);
		this.pushDown = pushDown;
	}
	
	@Override
	public void init() {
		// In detail mode the column's own expression becomes a memory field, and its base parts
		// are added to the base query.
		if (!pushDown) {
			TwoLevelExpression detailExpression = createExpression(getFieldName(), false);
			addMemoryField(getName(), getType(), detailExpression.getTopExpression());
			addBaseFields(detailExpression);
			if (getDataStrategy().isRuntime()) { //add fields this expression references (only needed at runtime)
				AdhocField field = (AdhocField) getDataStrategy().getAdhocData().findField(getFieldName());
				if (field != null && field.isCalculated()) {
					// Each field used by the calculated field is added with this column's type,
					// not its own.
					for (String fieldNameUsed : field.getFieldNamesUsed()) {
						TwoLevelExpression tle = createExpression(fieldNameUsed, false);
						addMemoryField(fieldNameUsed, getType(), tle.getTopExpression());
						addBaseFields(tle);					
					}
				}
			}		
		}
		// The aggregate expression is always built, and pushDown decides where it runs.
		TwoLevelExpression aggExpression = createExpression(fieldAggregateExpression, pushDown);
		setAggregateExpression(aggExpression.getTopExpression());
		addBaseFields(aggExpression);
	}

	/**
	 * True only when the aggregate can be pushed down completely.
	 */
	public boolean checkPushdown() {
		return createExpression(fieldAggregateExpression, true).isComplete();
	}
	
	/** 
	 * @param exprString
	 * @param tryPushdown - if true will try to push the calculation down to the base query, otherwise will pull details back for in memory calculation 
	 * @return the expression split into its top level and base parts
	 */
	public TwoLevelExpression createExpression(String exprString, boolean tryPushdown) {
		ExpressionEvaluator eval = getExpressionEvaluator();
		Expression expression;
		try {
			expression = eval.parseExpression(exprString);
		} catch (Exception e) {
			// Parse errors are rethrown with the expression text so the failing formula can be
			// found.
			throw new IllegalArgumentException("Problem parsing expression '" + exprString + "'", e);
		}

		//replace complex calculated fields
		expression = new CalculatedFieldTransformer(eval, this).get(expression);
		// Calculated fields are expanded before domain ids are translated and before the
		// ratio/aggregate rewrite, so both see the full expression.
		expression = translateDomainIds(expression);

		//replace ratio and aggregate functions with more complex expressions
		expression = new RatioAggregateTransformer(eval).get(expression);
		
		//split into calculations to push down and in memory calculations
		TwoLevelExpression twoLevelExpr = null;
		if (tryPushdown) {		
			twoLevelExpr = eval.pushdown(expression);
		} else {
			TransformDetailQuery tdq = new TransformDetailQuery();
			twoLevelExpr = tdq.createExpression(expression);
		}

		//this sets important metadata like Java Type which the operator can't always get
		Expression topExpression = twoLevelExpr.getTopExpression();
		if (topExpression instanceof AbstractOperator) {
			AbstractOperator op = (AbstractOperator)topExpression;
			op.setExternalJavaType(getType());
		}
		
		Set<String> baseVarNames = twoLevelExpr.getBaseVariableNames();
		for (String name : baseVarNames) {
			Expression baseExpr = twoLevelExpr.getBaseExpression(name);
			// A base expression takes its field's type when the name resolves to a field,
			// otherwise the column's type.
			if (baseExpr != null && baseExpr instanceof AbstractOperator) {
				AbstractOperator op = (AbstractOperator)baseExpr;
				Field f = getDataStrategy().getAdhocData().findField(name);
				if (f != null) {
					op.setExternalJavaType(f.getType());				
				} else {
					op.setExternalJavaType(getType());
				}
			}
		}
		return twoLevelExpr;
	}

	protected void addBaseFields(TwoLevelExpression pushdown) {
		for (String varName : pushdown.getBaseVariableNames()) {
			Expression baseExpr = pushdown.getBaseExpression(varName);
			String fieldVarName = createBaseQueryField(baseExpr, baseExpr.getJavaType(), "aggregate"); //$NON-NLS-1$
			// The top expression refers to these names, so the base query field names must match
			// them exactly.
			assert varName.equals(fieldVarName);
		}

		for (String varName : pushdown.getGroupNames()) {
			Expression baseExpr = pushdown.getGroupExpression(varName);
			String fieldVarName = createBaseQueryGroup(baseExpr, baseExpr.getJavaType(), true);
			assert varName.equals(fieldVarName);
		}
	}
	
	//this class is used to transform a non-aggregate formula for detail query mode
	//variables and operators that must run in SQL are replaced by base expressions
	//so our memory expression won't see them
	protected class TransformDetailQuery extends ExpressionTransformer {
		TwoLevelExpression tle;
		protected TransformDetailQuery() {
			super(ColumnCalculation.this.getExpressionEvaluator());			
		}
		
		/**
		 * Synchronized because tle is shared instance state, which get() fills while walking.
		 */
		protected synchronized TwoLevelExpression createExpression(Expression expr) {
			tle = new TwoLevelExpression(expr);
			tle.setTopExpression(get(expr));
			return tle;
		}
		
		@Override
		public Expression getFunction(Operator expr) {
			// Operators marked alwaysInSQL are replaced whole by one base variable, so the memory
			// expression never evaluates them.
			if (expr.getDefinition().testProperty("alwaysInSQL")) {
				//add a base expression for this operator and replace it
				String baseVar = tle.addBaseExpression(expr);
				return getExpressionEvaluator().getVariable(baseVar);
			}
			return super.getFunction(expr);
		};
		
		@Override
		public Expression getVariable(Variable var) {
			//add as base expression and return result
			String baseVar = tle.addBaseExpression(var);
			return getExpressionEvaluator().getVariable(baseVar);
		}
	}
	
	
}
