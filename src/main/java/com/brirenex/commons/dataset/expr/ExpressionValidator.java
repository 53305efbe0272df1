package com.brirenex.commons.dataset.expr;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Checks field expressions and picks summary (aggregate) functions for them.
 */
public class ExpressionValidator {
    private static final List<String> NUMERIC = Arrays.asList("Sum", "Average", "Highest", "Lowest", "CountAll", "CountDistinct");
    private static final List<String> DATES = Arrays.asList("Highest", "Lowest", "CountAll", "CountDistinct");
    private static final List<String> OTHERS = Arrays.asList("CountAll", "CountDistinct");

    private static ObjectType type(Expression e) {
        try {
            return e == null ? null : e.getObjectType();
        } catch (RuntimeException ex) {
            return null;
        }
    }

    /**
     * By type: numbers may be summed, averaged, maxed, mined and counted; dates and times maxed,
     * mined and counted; anything else counted.
     */
    public List<String> getValidAggregateFunctions(Expression e) {
        ObjectType t = type(e);
        return new ArrayList<String>(t != null && t.isNumeric() ? NUMERIC : t != null && t.isDateTime() ? DATES : OTHERS);
    }

    /**
     * Functions that apply to dates and times only (none for other types).
     */
    public List<String> getValidTimeAggregateFunctions(Expression e) {
        ObjectType t = type(e);
        return t != null && t.isDateTime() ? new ArrayList<String>(Arrays.asList("Average")) : new ArrayList<String>();
    }

    /**
     * Sum for numbers, CountAll for anything else.
     */
    public String getDefaultAggregateFunction(Expression e) {
        ObjectType t = type(e);
        return t != null && t.isNumeric() ? AggregateCreator.Function.Sum.name() : AggregateCreator.Function.CountAll.name();
    }

    /**
     * No default mask; the formatting service chooses one by type.
     */
    public String getDefaultFormat(ExpressionEvaluator evaluator, Expression e) {
        return null;
    }

    /**
     * The function applied to the expression (and the argument, when given); null for None,
     * Custom or no function.
     */
    public Expression getAggregateExpression(ExpressionEvaluator evaluator, Expression e, String function, Object arg, boolean preventNulls) {
        if (function == null || function.equals(AggregateCreator.Function.None.name()) || function.equals(AggregateCreator.Function.Custom.name())) {
            return null;
        }
        Operator op = evaluator.getOperator(function, e);
        if (arg instanceof Expression) op.addOperand((Expression) arg);
        else if (arg != null && !"".equals(arg)) op.addOperand(evaluator.getLiteral(arg));
        return op;
    }

    /**
     * Every function must be defined and get the arguments its definition asks for.
     */
    public void checkFunctionsAndArguments(ExpressionEvaluator evaluator, Expression expression) throws FieldException {
        final List<Operator> ops = new ArrayList<Operator>();
        new ExpressionWalker() {
            @Override
            protected void operator(Operator op) {
                ops.add(op);
                super.operator(op);
            }
        }.walk(expression);
        for (Operator op : ops) {
            if (op.getDefinition() == null) throw new FieldException(FieldException.Type.INVALID_FUNCTION, op.getName());
            op.getDefinition().validate(evaluator, op);
        }
    }

    /**
     * The expression must not refer to the named field (the field being defined).
     */
    public void checkCircularReferences(ExpressionEvaluator evaluator, String name, Expression expression) throws FieldException {
        for (Variable v : ExpressionEvaluator.getVariables(expression)) {
            if (name.equals(v.getFullName(Variable.QuoteType.NONE)) || name.equals(v.getFullName())) {
                throw new FieldException(FieldException.Type.CIRCULAR_REFERENCE, name, expression);
            }
        }
    }

    /**
     * The value of the function applied to the given values (each made a literal unless it is an
     * expression already).
     */
    public Object evalFormula(ExpressionEvaluator evaluator, String function, Object[] args) {
        Expression[] operands = new Expression[args == null ? 0 : args.length];
        for (int i = 0; i < operands.length; i++) {
            operands[i] = args[i] instanceof Expression ? (Expression) args[i] : evaluator.getLiteral(args[i]);
        }
        return evaluator.getOperator(function, operands).getValue();
    }
}
