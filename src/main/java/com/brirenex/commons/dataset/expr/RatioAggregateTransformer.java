/*
 * Rewrites each operator node after the base transformer has handled it. A percentRatio arithmetic
 * operator becomes divide(multiply(100, first operand), second operand). The original node's paren
 * and not flags are kept.
 */
package com.brirenex.commons.dataset.expr;

/**
 * Rewrites percentRatio(a, b) as (100 * a) / b.
 */
public class RatioAggregateTransformer extends ExpressionTransformerImpl {

    public RatioAggregateTransformer(ExpressionEvaluator evaluator) {
        super(evaluator);
    }

    @Override
    protected Expression get(Operator expr) {
        // The inherited transformation runs first, so the name check sees the already-transformed
        // node and operands.
        Expression e = super.get(expr);
        if (e instanceof ArithmeticOperator && "percentRatio".equals(((Operator) e).getName())) {
            Operator ratio = (Operator) e;
            ExpressionEvaluator eval = getExpressionEvaluator();
            // Multiplies before dividing, so percentRatio(3, 4) becomes (100 * 3) / 4.
            Operator times = eval.getOperator("multiply", eval.getLiteral(100), ratio.getOperand(0));
            Operator divide = eval.getOperator("divide", times, ratio.getOperand(1));
            // Copying both flags keeps the replacement printing and negating like the node it
            // replaces.
            divide.setParen(ratio.isParen());
            divide.setNot(ratio.isNot());
            return divide;
        }
        return e;
    }
}
