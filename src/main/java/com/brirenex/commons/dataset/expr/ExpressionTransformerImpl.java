package com.brirenex.commons.dataset.expr;

/**
 * Copies a tree node by node; subclasses override the callbacks of the node kinds they change.
 * Operators are rebuilt through the evaluator with the same name, not and paren flags.
 */
public class ExpressionTransformerImpl implements ExpressionTransformer {
    private ExpressionEvaluator expressionEvaluator;

    public ExpressionTransformerImpl(ExpressionEvaluator expressionEvaluator) {
        this.expressionEvaluator = expressionEvaluator;
    }

    public ExpressionEvaluator getExpressionEvaluator() {
        return expressionEvaluator;
    }

    public void setExpressionEvaluator(ExpressionEvaluator expressionEvaluator) {
        this.expressionEvaluator = expressionEvaluator;
    }

    public Expression get(Expression expr) {
        if (expr == null) return null;
        if (expr instanceof Literal) return get((Literal) expr);
        if (expr instanceof Variable) return getVariable((Variable) expr);
        if (expr instanceof ExpressionList) return get((ExpressionList) expr);
        if (expr instanceof Range) return get((Range) expr);
        if (expr instanceof In) return get((In) expr);
        if (expr instanceof Operator) return get((Operator) expr);
        return expr;
    }

    protected Expression get(Literal expr) {
        return expr;
    }

    protected Expression getVariable(Variable var) {
        return var;
    }

    protected Expression get(ExpressionList list) {
        ExpressionList result = expressionEvaluator.getList();
        for (Expression e : list.getMembers()) result.addMember(get(e));
        return result;
    }

    protected Expression get(Range range) {
        return expressionEvaluator.getExpressionFactory().getRange(get(range.getStart()), get(range.getEnd()));
    }

    protected Expression get(In in) {
        return get((Operator) in);
    }

    /**
     * Functions go to getFunction, other operators are copied over transformed operands.
     */
    protected Expression get(Operator expr) {
        return expr instanceof GenericFunction ? getFunction(expr) : copy(expr);
    }

    protected Expression getFunction(Operator expr) {
        return copy(expr);
    }

    /**
     * A new operator of the same kind over the transformed operands.
     */
    protected Expression copy(Operator expr) {
        Operator op = (Operator) expr.clone();
        op.setEvaluator(expressionEvaluator);
        for (int i = 0; i < op.getOperandCount(); i++) {
            op.setOperand(i, get(expr.getOperand(i)));
        }
        return op;
    }
}
