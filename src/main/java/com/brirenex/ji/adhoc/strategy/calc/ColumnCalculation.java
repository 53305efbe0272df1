package com.brirenex.ji.adhoc.strategy.calc;

import com.brirenex.commons.dataset.GenericDataSet;
import com.brirenex.commons.dataset.expr.AbstractOperator;
import com.brirenex.commons.dataset.expr.CalculatedFieldTransformer;
import com.brirenex.commons.dataset.expr.Expression;
import com.brirenex.commons.dataset.expr.ExpressionEvaluator;
import com.brirenex.commons.dataset.expr.ExpressionTransformerImpl;
import com.brirenex.commons.dataset.expr.ObjectType;
import com.brirenex.commons.dataset.expr.Operator;
import com.brirenex.commons.dataset.expr.TwoLevelExpression;
import com.brirenex.commons.dataset.expr.Variable;
import com.brirenex.commons.formula.Field;
import com.brirenex.ji.adhoc.strategy.CommonDomainDataStrategy;
import com.brirenex.ji.adhoc.strategy.CompiledDomainQuery;

import java.util.Set;

/**
 * Builds the two-level expression for one aggregated column. The pushDown mode selects whether SQL
 * does the aggregation or detail values are fetched and aggregated in memory.
 */
public class ColumnCalculation extends HybridCalculation {
	private String fieldAggregateExpression;
	private String runTimeDetailExpression;
	private Pushdown pushDown;


	/**
	 * AGGREGATE is pass-through mode: pushdown everything to SQL
	 * 
	 * DETAIL retrieves the column as detail info and instead does the
	 * aggregation on the host
	 */
	public enum Pushdown {
		AGGREGATE, AGGREGATE_IN_MEMORY, DETAIL
	}

	public ColumnCalculation(CommonDomainDataStrategy dataStrategy,
							 GenericDataSet baseQueryDS, AggregateInfo aggInfo, Pushdown pushDown,
							 CompiledDomainQuery cq) {
		
		super(dataStrategy, baseQueryDS.getExpressionEvaluator(), baseQueryDS, aggInfo.getName(),  aggInfo.getFieldName(), aggInfo.getFieldType(), cq);
		
		this.fieldAggregateExpression = aggInfo.getAggregateExpression();
		
		// Kept only for names starting with FIELD_RUNTIME_EXP_. Other columns make init() look up
		// the field variable by name instead.
		if ( isRunTimeFieldExpression() ) {
			this.runTimeDetailExpression = aggInfo.getDetailExpression();
		}

		this.pushDown = pushDown;
	}

	/**
	 * create set of source expressions based on pushdown type
	 * 
	 * in the column calculation case we always have a
	 * MetadataCalculatedField so we pass it to the
	 * CalculatedFieldTransformer
	 * 
	 * if we're pushing down the aggregation we use pushdown() to
	 * just create all groups and use standard aggregate function in
	 * both levels
	 * 
	 * or if we're just pushing down the detail query we visit all
	 * variables and create a detail query for each, but pushdown
	 * the aggregate expression if it exists.
	 */


	public void init () {

		// for detail calculation we first need to generate detail
		// columns and add to the DetailQuery dataset
		if ( pushDown == Pushdown.DETAIL) {
			// In DETAIL mode the detail value is registered as a memory field under this column's
			// name before the aggregate expression is built on top of it.
			TwoLevelExpression detailTwoLevelExpression = null;
			// Create detail query based on the expression created at RunTime (only for FIELD_RUNTIME_EXP_ fields)
			if ( runTimeDetailExpression != null) {
				detailTwoLevelExpression = createExpression(runTimeDetailExpression, pushDown);
			} else {
				// Get the Field from DataStrategy and create an expression with #{FIELD} as it exists on simple query
				Variable fieldVar = getDataStrategy().getAdhocData()
						.getFieldExpressionEvaluator().getVariable(getFieldName());
				detailTwoLevelExpression = createExpression(fieldVar,
						pushDown);
			}
			addMemoryField(getName(), getType(),
					detailTwoLevelExpression.getTopExpression());
			addBaseFields(detailTwoLevelExpression);
		}

		// we always need to add our actual aggregate expression
		TwoLevelExpression aggExpression = createExpression( fieldAggregateExpression, pushDown );
		setAggregateExpression(aggExpression.getTopExpression());
		addBaseFields(aggExpression);
	}


	/**
	 * check whether it's possible to pushdown the query, by
	 * creating the aggregate expression and checking that it is complete
	 */
	public boolean checkPushdown() {
		// Parse errors surface as IllegalArgumentException, not as false.
		return createExpression(fieldAggregateExpression,
				Pushdown.AGGREGATE).isComplete();
	}

	public TwoLevelExpression createExpression(String exprString,
			Pushdown tryPushdown) {
		// Get field as defined in Data Strategy
		ExpressionEvaluator eval = getDataStrategy().getAdhocData()
				.getFieldExpressionEvaluator();

		Expression expression;
		try {
			expression = eval.parseExpression(exprString);
		} catch (Exception e) {
			// Any parse failure is rethrown with the offending text attached.
			throw new IllegalArgumentException(
					"Problem parsing expression '" + exprString
							+ "'", e);
		}
		if ( tryPushdown == Pushdown.AGGREGATE_IN_MEMORY ) {
			// In-memory aggregation means a row limit can no longer be applied in SQL.
			setCanPushDownLimit(false);
		}
		return createExpression(expression, tryPushdown);
	}

	public TwoLevelExpression createExpression(Expression expression,
			Pushdown tryPushdown) {

		ExpressionEvaluator eval = getExpressionEvaluator();
		// Calculated fields are expanded first, then domain ids are translated, then ratios are
		// transformed, so each step works on the previous step's output.
		expression = new CalculatedFieldTransformer(eval, this).get(expression);
		
		expression = translateDomainIds(expression);

		expression = eval.transformRatio(expression);
		
		TwoLevelExpression twoLevelExpr = null;
		// Only AGGREGATE lets the evaluator split the expression. DETAIL and AGGREGATE_IN_MEMORY
		// both go through TransformDetailQuery.
		if (tryPushdown == Pushdown.AGGREGATE) {
			twoLevelExpr = eval.pushdown( expression );
		} else {
			// if we created the detail query the SQL to create is called from TransformDetailQuery
			TransformDetailQuery tdq = new TransformDetailQuery();
			twoLevelExpr = tdq.createExpression(expression);
		}

		// first set the column java type on the top expression.  this is
		// needed in calculated field queries
		Expression topExpression = twoLevelExpr.getTopExpression();
		if (topExpression instanceof AbstractOperator) {
			AbstractOperator op = (AbstractOperator) topExpression;
			op.setExternalJavaType(getType());
		}

		// now set the base expression java types when needed.  an
		// example is the subquery expression for back-calculation,
		// but also count
		Set<String> baseVarNames = twoLevelExpr.getBaseVariableNames();

		for (String name : baseVarNames) {
			Expression baseExpr = twoLevelExpr
					.getBaseExpression(name);

			if (baseExpr instanceof AbstractOperator) {
				AbstractOperator op = (AbstractOperator) baseExpr;

				// Base expressions named after a known field take that field's type. Others, such
				// as generated subqueries, fall back to the column type, save an aggregate whose
				// definition declares its own result type (a count of a text field counts in numbers).
				Field f = getDataStrategy().getAdhocData().findField(name);
				if ( f != null ) {
					op.setExternalJavaType(f.getType());
				} else if (op.getDefinition() == null || ObjectType.ANY.equals(op.getDefinition().getObjectType())) {
					op.setExternalJavaType(getType());
				}
			}
		}

		return twoLevelExpr;
	}

	/**
	 * add the base query fields from the aggregate expression to the
	 * object.  this is done after generate expression
	 */
	protected void addBaseFields(TwoLevelExpression pushdown) {
		for (String varName : pushdown.getBaseVariableNames()) {
			Expression baseExpr = pushdown
					.getBaseExpression(varName);

			String fieldVarName = createBaseQueryField(baseExpr,
					baseExpr.getJavaType());
			// Each base expression must be registered under the same name the two-level expression
			// gave it. The assert only runs with assertions enabled.
			assert (varName.equals(fieldVarName));
		}

		for (String varName : pushdown.getGroupNames()) {
			Expression baseExpr = pushdown
					.getGroupExpression(varName);

			String fieldVarName = createBaseQueryGroup(baseExpr,
					baseExpr.getJavaType(), true);
			assert (varName.equals(fieldVarName));
			// Any group in the base query prevents pushing the row limit down.
			setCanPushDownLimit(false);
		}
	}

	/**
	 * this transformer is used for the DETAIL pushdown type, to
	 * transform an expression, pushing down any functions which map
	 * to SQL and passing through all others.
	 * 
	 * whenever we encounter a pushdown variable or a
	 * pushable-to-SQL function we add a base expression, otherwise
	 * we do the generic evaluation
	 */

	protected class TransformDetailQuery extends ExpressionTransformerImpl {
		/**
		 * Per-call state. createExpression is synchronized so concurrent calls on one instance do
		 * not overwrite it.
		 */
		TwoLevelExpression tle;

		protected TransformDetailQuery() {
			super(ColumnCalculation.this.getExpressionEvaluator());
		}

		protected synchronized TwoLevelExpression createExpression(
				Expression expr) {
			this.tle = new TwoLevelExpression(expr);
			this.tle.setTopExpression(get(expr));
			return tle;
		}

		/**
		 * for functions we just visit the operands.  if the
		 * function is marked as always allowed in SQL we use it
		 */
		public Expression getFunction(Operator expr) {
			// The whole function moves into the base query, and the top expression refers to its
			// result through a variable.
			if (expr.getDefinition().testProperty("alwaysInSQL")) {
				String baseVar = tle.addBaseExpression(expr);
				return getExpressionEvaluator().getVariable(baseVar);
			} else {
				return super.getFunction(expr);
			}
		}

		/**
		 * for variables we just add them to the base query
		 */
		public Expression getVariable(Variable var) {
			Variable baseVar = var;

			// The base query gets the variable without its not flag, using a clone so the original
			// stays unchanged. The returned variable keeps the flag.
			if (var.isNot()) {
				baseVar = (Variable) var.clone();
				baseVar.setNot(false);
			}

			this.tle.addBaseExpression(baseVar);

			return var;
		}
	}
	
	@Override
	public Expression lookupExpression(Variable var) {
		return lookupMetadataCalcFieldsAndInMemoryExpressions( var );
	}
	
	protected boolean isRunTimeFieldExpression() {
		return getName() != null && getName().startsWith( "FIELD_RUNTIME_EXP_" );
	}

}
