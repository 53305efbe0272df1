/*
 * Builds a group from an aggregate's detail expression, or from the plain field when there is
 * none. It splits that into a two-level expression: base parts that go to the base query and a top
 * expression evaluated in memory. Calculated fields are expanded, domain ids translated and ratios
 * transformed before the split. init registers the top expression under the calculation name, then
 * addBaseFields pushes each base expression as a field and each group expression as an ascending
 * group.
 */
package com.brirenex.ji.adhoc.strategy.calc;

import com.brirenex.commons.dataset.GenericDataSet;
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

import java.util.Set;

public class GroupExpressionCalculation extends GroupCalculation
{
    /**
     * Textual detail expression from the aggregate info; null means grouping on the field itself.
     */
    private String detailExpression;

    public GroupExpressionCalculation(
            CommonDomainDataStrategy dataStrategy, 
            GenericDataSet baseQueryDS, 
            AggregateInfo aggInfo,
            CompiledDomainQuery cq)
    {
        // Uses the constructor taking an explicit type, so the type comes from the aggregate info
        // rather than from field metadata.
        super(dataStrategy, baseQueryDS.getExpressionEvaluator(), baseQueryDS, aggInfo.getName(), aggInfo.getFieldName(),
                aggInfo.getFieldType(), cq);
        this.detailExpression = aggInfo.getDetailExpression();
    }

    @Override
    public void init()
    {
        TwoLevelExpression detailTwoLevelExpression = null;
        
        if(detailExpression != null)
        {
            detailTwoLevelExpression = createExpression(detailExpression);
        }
        else
        {
            // Made by the field evaluator, then expanded in createExpression just like a parsed
            // string.
            Variable fieldVar = getDataStrategy().getAdhocData().getFieldExpressionEvaluator().getVariable(getFieldName());
            detailTwoLevelExpression = createExpression(fieldVar);
        }
        
        // Only the top expression is registered in memory; the base names it refers to are created
        // by addBaseFields next.
        addMemoryField(getName(), getType(), detailTwoLevelExpression.getTopExpression());
        addBaseFields(detailTwoLevelExpression);
    }

    public boolean checkPushdown()
    {
        return false;
    }

    public TwoLevelExpression createExpression(String exprString)
    {
        ExpressionEvaluator eval = getDataStrategy().getAdhocData().getFieldExpressionEvaluator();

        Expression expression;
        try
        {
            expression = eval.parseExpression(exprString);
        }
        catch (Exception e)
        {
            // Any parse failure is rethrown unchecked with the offending text in the message and
            // the cause kept.
            throw new IllegalArgumentException("Problem parsing expression '" + exprString + "'", e);
        }

        return createExpression(expression);
    }

    public TwoLevelExpression createExpression(Expression expression)
    {
        ExpressionEvaluator eval = getExpressionEvaluator();
        // Calculated fields are expanded first, so the domain id translation and the ratio
        // transform also apply to their definitions.
        expression = new CalculatedFieldTransformer(eval, this).get(expression);
        expression = translateDomainIds(expression);
        expression = eval.transformRatio(expression);

        TwoLevelExpression twoLevelExpr = null;
        TransformDetailQuery tdq = new TransformDetailQuery();
        twoLevelExpr = tdq.createExpression(expression);

        Expression topExpression = twoLevelExpr.getTopExpression();
        // Gives the in-memory result the aggregate's declared type when the top is an operator; a
        // top that is not an operator keeps its own type.
        if (topExpression instanceof AbstractOperator)
        {
            AbstractOperator op = (AbstractOperator) topExpression;
            op.setExternalJavaType(getType());
        }

        // Each base operator takes the type of the metadata field with the same name when one
        // exists, otherwise the aggregate's type.
        Set<String> baseVarNames = twoLevelExpr.getBaseVariableNames();
        for (String name : baseVarNames)
        {
            Expression baseExpr = twoLevelExpr.getBaseExpression(name);
            if (baseExpr != null && baseExpr instanceof AbstractOperator)
            {
                AbstractOperator op = (AbstractOperator) baseExpr;
                Field f = getDataStrategy().getAdhocData().findField(name);
                if (f != null)
                {
                    op.setExternalJavaType(f.getType());
                }
                else
                {
                    op.setExternalJavaType(getType());
                }
            }
        }
        
        // If the top still needs in-memory work, LIMIT can no longer be pushed. Each of its
        // variables not bound to a query parameter is then added through initField, which here
        // creates a base-query field.
        if(isInMemory(topExpression)) 
        {
            setCanPushDownLimit(false);
            for (Variable var : ExpressionEvaluator.getVariables(topExpression))
            {
                // initialize if it's not a parameter
                if (!getCompiledQuery().getQueryParameters().containsKey(var.getName()))
                    initField(var, var.getJavaType());
            }
        }
        
        return twoLevelExpr;
    }

    protected void addBaseFields(TwoLevelExpression pushdown)
    {
        // The asserts check that the base query keeps the name the two-level expression already
        // used, since the top expression refers to base values by those names.
        for (String varName : pushdown.getBaseVariableNames())
        {
            Expression baseExpr = pushdown.getBaseExpression(varName);
            String fieldVarName = createBaseQueryField(baseExpr, baseExpr.getJavaType());
            assert varName.equals(fieldVarName);
        }

        for (String varName : pushdown.getGroupNames())
        {
            Expression baseExpr = pushdown.getGroupExpression(varName);
            String fieldVarName = createBaseQueryGroup(baseExpr, baseExpr.getJavaType(), true);//push ascending
            assert varName.equals(fieldVarName);
            // Any pushed group disables LIMIT pushdown.
            setCanPushDownLimit(false);
        }
    }

    /**
     * Parse an expression definition into a TwoLevelExpression
     */
    protected class TransformDetailQuery extends ExpressionTransformerImpl
    {
        /**
         * Expression currently being split, read by the callbacks below; createExpression is
         * synchronized because it replaces this field.
         */
        TwoLevelExpression tle;

        protected TransformDetailQuery()
        {
            super(GroupExpressionCalculation.this.getExpressionEvaluator());
        }

        protected synchronized TwoLevelExpression createExpression(Expression expr)
        {
            tle = new TwoLevelExpression(expr);
            // Transforming runs the getFunction and getVariable callbacks, which add base
            // expressions to tle before its top is set.
            tle.setTopExpression(get(expr));

            return tle;
        }

        @Override
        public Expression getFunction(Operator expr)
        {
            // An operator flagged alwaysInSQL becomes one base expression as a whole and is
            // replaced in the top by a variable with the returned name.
            if (expr.getDefinition().testProperty("alwaysInSQL"))
            {
                String baseVar = tle.addBaseExpression(expr);
                return getExpressionEvaluator().getVariable(baseVar);
            }

            return super.getFunction(expr);
        }

        @Override
        public Expression getVariable(Variable var)
        {
            Variable baseVar = var;

            // A negated variable is stored in the base as a positive clone, while the top keeps
            // the original with its negation, so the NOT is applied in memory.
            if (var.isNot())
            {
                baseVar = (Variable) var.clone();
                baseVar.setNot(false);
            }

            tle.addBaseExpression(baseVar);
            return var;
        }
    }

    @Override
    public Expression lookupExpression(Variable var)
    {
        return lookupMetadataCalcFieldsAndInMemoryExpressions(var);
    }
    
    @Override
    protected String initField(Expression baseQueryExpression, String type)
    {
        // Overrides the group-creating version, so variables initialized by createExpression
        // become plain base-query fields rather than groups.
        return createBaseQueryField(baseQueryExpression, type);
    }
}
