package com.brirenex.ji.adhoc.strategy.calc;

import com.brirenex.commons.dataset.GenericDataSet;
import com.brirenex.commons.dataset.GroupDefinition;
import com.brirenex.commons.dataset.expr.CalculatedFieldTransformer;
import com.brirenex.commons.dataset.expr.Expression;
import com.brirenex.commons.dataset.expr.ExpressionEvaluator;
import com.brirenex.commons.dataset.expr.Variable;
import com.brirenex.ji.adhoc.strategy.CommonDomainDataStrategy;
import com.brirenex.ji.adhoc.strategy.CompiledDomainQuery;

import java.util.Objects;

/**
 * Group calculation that pushes as much of the field's expression as it can into the base query as
 * a group, and evaluates any remainder in memory.
 */
public class GroupCalculation extends HybridCalculation
{
    private boolean                             ascending    = true;
    protected GroupDefinition.GroupOrientation  orientation;

    public GroupCalculation(
            CommonDomainDataStrategy dataStrategy, 
            ExpressionEvaluator evaluator,
            GenericDataSet baseQueryDS, 
            String name, 
            String fieldName, 
            boolean ascending, 
            GroupDefinition.GroupOrientation orientation,
            CompiledDomainQuery cq)
    {
        // findField(fieldName) must return a field here, or construction fails when its type is
        // read.
        super(dataStrategy, evaluator, baseQueryDS, name, fieldName, dataStrategy.getAdhocData().findField(fieldName).getType(), cq);
        this.ascending = ascending;
        this.orientation = orientation;
    }

    public GroupCalculation(
            CommonDomainDataStrategy dataStrategy, 
            ExpressionEvaluator evaluator,
            GenericDataSet baseQueryDS, 
            String name, 
            String fieldName, 
            boolean ascending,
            CompiledDomainQuery cq)
    {
        // Without an orientation the group uses GroupOrientation.NONE.
        this(dataStrategy, evaluator, baseQueryDS, name, fieldName, ascending, GroupDefinition.GroupOrientation.NONE, cq);
    }

    /**
     * This constructor keeps the default ascending true and leaves orientation null.
     */
    public GroupCalculation(
            CommonDomainDataStrategy commonDomainDataStrategy,
            ExpressionEvaluator evaluator,
            GenericDataSet baseQueryDS, 
            String name, 
            String fieldName, 
            String type,
            CompiledDomainQuery cq)
    {
        super(commonDomainDataStrategy, evaluator, baseQueryDS, name, fieldName, type, cq);
    }

    /*
     * Registers the generated expression under the calculation name and, when it differs,
     * also under the field name, so both names resolve to the same expression.
     */
    @Override
    public void init()
    {
        Expression expr = generateExpression();
        if(expr != null)
        {
            addMemoryField(getName(), getType(), expr);
            if(!Objects.equals(getName(), getFieldName()))
            {
                addMemoryField(getFieldName(), getType(), expr);
            }
        }
    }

    /**
     * Builds the group expression for the field, pushing to the base query what can be pushed
     * and keeping the remainder in memory.
     */
    protected Expression generateExpression()
    {
        Variable fieldVar = getExpressionEvaluator().getVariable(getFieldName());
        Expression expandedExpr = new CalculatedFieldTransformer(getExpressionEvaluator(), this).get(fieldVar);
        // A constant needs no base query column, so it is returned unchanged.
        if(ExpressionEvaluator.isConstantExpression(expandedExpr))
        {
            return expandedExpr;
        }
        else if(isInMemory(expandedExpr))
        {
            //if any in memory expressions are added, we can't push limit clauses
            setCanPushDownLimit(false);
            // Query parameters are supplied at execution, so only field variables become
            // base-query groups that feed the in-memory expression.
            for (Variable var : ExpressionEvaluator.getVariables(expandedExpr))
            {
                // initialize if it's not a parameter
                if (!getCompiledQuery().getQueryParameters().containsKey(var.getName()))
                    initField(var, var.getJavaType());
            }
            
            return expandedExpr;
        }
        else
        {
            // Splits the expression: the pushable part becomes a base-query group, and any
            // remaining part is evaluated in memory over it.
            NotVariableExpressionHandler hdlr = new NotVariableExpressionHandler(getExpressionEvaluator(), expandedExpr);
            String groupFieldName = initField(hdlr.getBaseQueryExpression(), getType());
            if(hdlr.hasInMemoryExpression())
            {
                return hdlr.getInMemoryExpression();
            }
            else
            {
                // Fully pushed: the expression is just the variable naming the base group column.
                return getExpressionEvaluator().getVariable(groupFieldName);
            }
        }
    }

    /**
     * Subclasses override this; here each pushed expression becomes a group with this
     * calculation's sort direction and orientation.
     */
    protected String initField(Expression baseQueryExpression, String type)
    {
        return createBaseQueryGroup(baseQueryExpression, type, ascending, orientation);
    }

    /**
     * If the var has the name of a calc field or measure, return that expression. Otherwise, return
     * var (where its name would refer to a field from the base query).
     */
    @Override
    public Expression lookupExpression(Variable var)
    {
        return lookupMetadataCalcFieldsAndInMemoryExpressions(var);
    }
}
