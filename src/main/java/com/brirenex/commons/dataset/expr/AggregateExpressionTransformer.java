package com.brirenex.commons.dataset.expr;

/**
 * Turns an expression into an aggregate one through an AggregateCreator. An expression that
 * aggregates nothing is handed whole to the creator (as a constant when it has no fields); in one
 * that does, each aggregate function node is handed to the creator and the operators around it
 * are kept.
 */
public class AggregateExpressionTransformer extends ExpressionTransformerImpl {
    private final String aggregateFunction;
    private final AggregateCreator creator;

    public AggregateExpressionTransformer(ExpressionEvaluator evaluator, String aggregateFunction, AggregateCreator creator) {
        super(evaluator);
        this.aggregateFunction = aggregateFunction;
        this.creator = creator;
    }

    public String getAggregateFunction() {
        return aggregateFunction;
    }

    @Override
    public Expression get(Expression expr) {
        if (expr == null) return null;
        if (!ExpressionEvaluator.isAggregate(expr)) {
            return ExpressionEvaluator.isConstantExpression(expr) ? creator.createConstantAggregate(expr) : creator.createAggregate(expr);
        }
        return new ExpressionTransformerImpl(getExpressionEvaluator()) {
            @Override
            protected Expression getFunction(Operator op) {
                if (op.getDefinition() != null && op.getDefinition().isAggregate()) {
                    return creator.createAggregate(op);
                }
                return super.getFunction(op);
            }
        }.get(expr);
    }
}
