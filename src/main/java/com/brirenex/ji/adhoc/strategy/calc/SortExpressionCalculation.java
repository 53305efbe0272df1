/*
 * Sets up a sort on one field or detail expression of an ad hoc query. init turns the expression
 * into a two-level form. Its base parts go into the base query, and its top part is kept as an
 * in-memory field. It then decides whether the sort itself runs in the base query or in memory.
 * The inner transformer collects base expressions into a shared TwoLevelExpression, and
 * lookupExpression serves the stored top expression once init has set it.
 */
package com.brirenex.ji.adhoc.strategy.calc;

import com.brirenex.commons.dataset.GenericDataSet;
import com.brirenex.commons.dataset.SortColumn;
import com.brirenex.commons.dataset.expr.AbstractOperator;
import com.brirenex.commons.dataset.expr.CalculatedFieldTransformer;
import com.brirenex.commons.dataset.expr.Expression;
import com.brirenex.commons.dataset.expr.ExpressionEvaluator;
import com.brirenex.commons.dataset.expr.ExpressionTransformerImpl;
import com.brirenex.commons.dataset.expr.Operator;
import com.brirenex.commons.dataset.expr.TwoLevelExpression;
import com.brirenex.commons.dataset.expr.Variable;
import com.brirenex.commons.formula.Field;
import com.brirenex.ji.adhoc.strategy.CommonDomainDataStrategy;
import com.brirenex.ji.adhoc.strategy.CompiledDomainQuery;

import java.util.Objects;
import java.util.Optional;
import java.util.Set;

public class SortExpressionCalculation extends GroupCalculation {
	
	/**
	 * Text of the aggregate's detail expression; when null, init builds the sort from the field's
	 * own variable instead.
	 */
	private String detailExpression;
	private final boolean ascending;
	/**
	 * Top expression set by init; until it is set, lookupExpression falls through to the general
	 * lookup for every name.
	 */
	private Expression expression;
	
	public SortExpressionCalculation(CommonDomainDataStrategy dataStrategy,
			GenericDataSet baseQueryDS, AggregateInfo aggInfo,
			boolean ascending, CompiledDomainQuery cq) {
		// The aggregate's field name is passed for both the name and the field name.
		super(dataStrategy, baseQueryDS.getExpressionEvaluator(), baseQueryDS, aggInfo.getFieldName(), aggInfo.getFieldName(), aggInfo.getFieldType(), cq);
		detailExpression = aggInfo.getDetailExpression();
		this.ascending = ascending;
	}
	
	@Override
	public void init() {
        TwoLevelExpression detailTwoLevelExpression = null;
        if(detailExpression != null) {
            detailTwoLevelExpression = createExpression(detailExpression);
        } else {
            Variable fieldVar = getDataStrategy().getAdhocData().getFieldExpressionEvaluator().getVariable(getFieldName());
            detailTwoLevelExpression = createExpression(fieldVar);
        }

        // expose sort field
        
        expression = detailTwoLevelExpression.getTopExpression();
        addMemoryField(getFieldName(), getType(), detailTwoLevelExpression.getTopExpression());

        // add base calculated fields
        
        addBaseFields(detailTwoLevelExpression);
        
        // generate the expression
        
        Expression expr = generateExpression();
        // A null result means there is nothing extra to evaluate: either the field expanded to a
        // constant, or the sort was pushed fully into the base query.
        if(expr != null) {
        	addMemoryField(getName(), getType(), expr);
        	// When name and field name match, a second registration would repeat the first, so it
        	// is skipped.
        	if(! Objects.equals(getName(), getFieldName())) {
        		addMemoryField(getFieldName(), getType(), expr);
        	}
        }
	}
	
	/**
	 * Always reports that this calculation cannot be pushed down.
	 */
	public boolean checkPushdown() {
		return false;
	}
	
	/**
	 * Parses with the ad hoc data's field evaluator rather than this calculation's own; any parse
	 * failure becomes an IllegalArgumentException quoting the text.
	 */
	public TwoLevelExpression createExpression(String exprString) {
        ExpressionEvaluator eval = getDataStrategy().getAdhocData().getFieldExpressionEvaluator();
        Expression expression;
        try {
            expression = eval.parseExpression(exprString);
        } catch(Exception e) {
            throw new IllegalArgumentException("Problem parsing expression '" + exprString + "'", e);
        }
        return createExpression(expression);
    }

    /**
     * Expands calculated fields, translates domain ids and rewrites ratios, then splits the result
     * into a top expression and named base expressions. The top operator gets this calculation's
     * type. Each base operator gets the type of the field with the same name, or this
     * calculation's type when no such field is found.
     */
    public TwoLevelExpression createExpression(Expression expression) {
        ExpressionEvaluator eval = getExpressionEvaluator();
        expression = new CalculatedFieldTransformer(eval, this).get(expression);
        expression = translateDomainIds(expression);
        expression = eval.transformRatio(expression);
        TwoLevelExpression twoLevelExpr = null;
        TransformDetailQuery tdq = new TransformDetailQuery();
        twoLevelExpr = tdq.createExpression(expression);
        Expression topExpression = twoLevelExpr.getTopExpression();
        if(topExpression instanceof AbstractOperator)  {
            AbstractOperator op = (AbstractOperator) topExpression;
            op.setExternalJavaType(getType());
        }
		Set<String> baseVarNames = twoLevelExpr.getBaseVariableNames();
		for(String name : baseVarNames) {
			Expression baseExpr = twoLevelExpr.getBaseExpression(name);
			if(baseExpr != null  && baseExpr instanceof AbstractOperator) {
				AbstractOperator op = (AbstractOperator) baseExpr;
				Field f = getDataStrategy().getAdhocData().findField(name);
				if(f != null) {
					op.setExternalJavaType(f.getType());
				}
				else {
					op.setExternalJavaType(getType());
				}
			}
		}
        return twoLevelExpr;
    }
	
	/**
	 * The expression is not consulted; the compiled query's in-memory sorting flag alone decides.
	 */
	protected boolean isInMemory(Expression expr) {
		return getCompiledQuery().isInMemorySorting();
	}

	protected Expression generateExpression() {
		// Expand any calculated fields
        Variable fieldVar = getExpressionEvaluator().getVariable(getFieldName());
		Expression expandedExpr = new CalculatedFieldTransformer(getExpressionEvaluator(), this).get(fieldVar);

		// A constant orders every row the same, so no sort column or field is added.
		if(ExpressionEvaluator.isConstantExpression(expandedExpr)) return null;
		
		// For an in-memory sort, limit pushdown is turned off and every variable becomes a base
		// field. The whole expanded expression is then evaluated in memory.
		if(isInMemory(expandedExpr)) {
			setCanPushDownLimit(false);

			setMemorySortColumn(new SortColumn(getName(), ascending));
			// Add all the base fields
			for(Variable var : ExpressionEvaluator.getVariables(expandedExpr)) {
				// Names found among the query parameters get no base field.
				if(getCompiledQuery().getQueryParameters().containsKey(var.getName())) continue;
				createBaseQueryField(var, var.getJavaType());
			}
			return expandedExpr;
		}
		
		// Otherwise the handler splits the expanded expression into a part the base query computes
		// and sorts on, plus an optional remainder left for memory.
		HybridCalculation.NotVariableExpressionHandler hdlr = new HybridCalculation.NotVariableExpressionHandler(getExpressionEvaluator(), expandedExpr);
		
		String sortFieldName = createBaseQueryField(hdlr.getBaseQueryExpression(), getType());
		setBaseQuerySortColumn(sortFieldName, ascending);
		
		// If a group calculation exists under this name, rows are also sorted in memory under the
		// same name.
		Optional<HybridCalculation> groupCalculation = getCompiledQuery().getGroupCalculation(getName());

		if(groupCalculation.isPresent()) {
			setMemorySortColumn(new SortColumn(getName(), ascending));
		}

		if(hdlr.hasInMemoryExpression()) {
			return hdlr.getInMemoryExpression();
		}
		else {
			return null;
		}
	}

	/**
	 * Each base expression becomes a base query field and each group expression a base query
	 * group. The asserts require the base query to keep the names the TwoLevelExpression chose,
	 * since the top expression refers to them by name.
	 */
	protected void addBaseFields(TwoLevelExpression pushdown) {
		for(String varName : pushdown.getBaseVariableNames()) {
			Expression baseExpr = pushdown.getBaseExpression(varName);
			String fieldVarName = createBaseQueryField(baseExpr, baseExpr.getJavaType());
			assert varName.equals(fieldVarName);
		}

		for (String varName: pushdown.getGroupNames()) {
			Expression baseExpr = pushdown.getGroupExpression(varName);
			String fieldVarName = createBaseQueryGroup(baseExpr, baseExpr.getJavaType(), true);
			assert varName.equals(fieldVarName);
			// Any grouping in the detail expression turns off limit pushdown.
			setCanPushDownLimit(false);
		}
	}
	
	/**
	 * Walks an expression once, moving parts into the shared tle field. createExpression is
	 * synchronized so that tle stays fixed for a whole walk.
	 */
	protected class TransformDetailQuery extends ExpressionTransformerImpl {
        TwoLevelExpression tle;
        
        protected TransformDetailQuery() {
            super(SortExpressionCalculation.this.getExpressionEvaluator());
        }
        
        protected synchronized TwoLevelExpression createExpression(Expression expr) {
            tle = new TwoLevelExpression(expr);
            tle.setTopExpression(get(expr));
            return tle;
        }
        
        public Expression getFunction(Operator expr) {
            // Functions flagged alwaysInSQL are lifted whole into a base expression and replaced
            // by a variable named after it.
            if(expr.getDefinition().testProperty("alwaysInSQL")) {
                String baseVar = tle.addBaseExpression(expr);
                return getExpressionEvaluator().getVariable(baseVar);
            }
            return super.getFunction(expr);
        }
        
        /**
         * Each variable is recorded as a base expression but left unchanged in the top. A negated
         * variable is recorded as a non-negated clone, so the base field holds the plain value,
         * the NOT stays on top, and the original variable is not altered.
         */
        public Expression getVariable(Variable var) {
            Variable baseVar = var;
            if(var.isNot()) {
                baseVar = (Variable) var.clone();
                baseVar.setNot(false);
            }
            tle.addBaseExpression(baseVar);
            return var;
        }
        
    }
	
	@Override
	public Expression lookupExpression(Variable var) {
		// Only the sort field name resolves to the stored top expression, and only after init has
		// run.
		if(expression != null && var.getName().equals(getFieldName())) return expression;
		else return lookupMetadataCalcFieldsAndInMemoryExpressions(var);
	}
}
