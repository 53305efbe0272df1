package com.brirenex.ji.adhoc.strategy.calc;

import com.brirenex.commons.dataset.GenericDataSet;
import com.brirenex.commons.dataset.expr.Expression;
import com.brirenex.commons.dataset.expr.ExpressionEvaluator;
import com.brirenex.commons.dataset.expr.ExpressionWalker;
import com.brirenex.commons.dataset.expr.Variable;
import com.brirenex.ji.adhoc.strategy.CommonDomainDataStrategy;
import com.brirenex.ji.adhoc.strategy.CompiledDomainQuery;

/**
 * this transforms the domain filter either into a base query filter
 * or into an in-memory filter over base query fields
 */

public class DomainFilter extends BaseFilter {
	private boolean inMemory;

	public DomainFilter(CommonDomainDataStrategy dataStrategy,
						ExpressionEvaluator evaluator, GenericDataSet baseQueryDS,
						Expression filter, boolean inMemory, CompiledDomainQuery cq) {
		super(dataStrategy, evaluator, baseQueryDS, filter, cq);

		this.inMemory = inMemory;
	}


	/**
	 * decide whether the filter is evaluated in memory or pushed
	 * into the base query, and set it up accordingly
	 */
	@Override
	public void init() {
		// first expand metadata calculated fields
		Expression metadataExpr = getDataStrategy().expandMetadataCalculatedFields(getOriginalFilter());
		
		// Constant filters, and ones judged in-memory, are forced into memory even if the
		// constructor asked for SQL. init never clears a true flag.
		if (isInMemory( metadataExpr ) || ExpressionEvaluator.isConstantExpression( metadataExpr )) {
			inMemory = true;
		}

		// each field alias also represents a dataset field so translate
		Expression translatedExpr = getDataStrategy()
				.new DomainFieldMapper(getBaseQueryDataSet(),
				getCompiledQuery()).get(metadataExpr);

		// if we find a not variable inside this expression bail
		NotVariableFinder notVarFinder = new NotVariableFinder(translatedExpr);
		// A negated variable in the translated filter also forces in-memory evaluation.
		if (notVarFinder.hasNotVariable())
			inMemory = true;

		if (inMemory) {
			// set the new (fully resolved) expression into our in memory filter
			// this will get used as a final filter in memory
			setMemoryFilter(getExpressionEvaluator()
					.parseExpression(translatedExpr.toString()));

			// add all variables as fields of the base query
			for (Variable var : ExpressionEvaluator.getVariables(translatedExpr)) {
				// only add something as a field if it's not a special query param (prompt, etc.)
				if ( !getCompiledQuery().getQueryParameters().containsKey(var.getName()) ) {
					// Query parameters such as prompts are left out of the base query fields.
					createBaseQueryField(var, var.getJavaType());
				}
			}

			// The filter runs after the base query, so a SQL row limit could drop rows before they
			// are filtered.
			setCanPushDownLimit(false);
		} else {
			setBaseQueryFilter(translatedExpr);
		}
	}

	// this expression walker looks for the 'not' modifier in any variable
	public static class NotVariableFinder extends ExpressionWalker {
		/**
		 * Set during construction, because the constructor walks the expression.
		 */
		boolean hasNotVariable = false;

		public NotVariableFinder(Expression expr) {
			walk(expr);
		}

		protected void variable(Variable expr) {
			super.variable(expr);

			if (expr.isNot())
				hasNotVariable = true;
		}

		boolean hasNotVariable() {
			return hasNotVariable;
		}
	}
}
