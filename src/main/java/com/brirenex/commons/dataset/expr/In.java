package com.brirenex.commons.dataset.expr;

/**
 * lhs in (a, b, ...) with a list, or lhs in (start : end) with a range; the right side may also be
 * a variable or parameter standing for either.
 */
public class In extends AbstractOperator {
    private boolean ignoreNull;

    public Expression getLHS() {
        return getOperand(0);
    }

    public Expression getRHS() {
        return getOperandCount() > 1 ? getOperand(1) : null;
    }

    public boolean isIgnoreNull() {
        return ignoreNull;
    }

    public void setIgnoreNull(boolean ignoreNull) {
        this.ignoreNull = ignoreNull;
    }

    @Override
    public ExpressionType getExpressionType() {
        return ExpressionType.IN;
    }

    @Override
    public ObjectType getObjectType() {
        return ObjectType.BOOLEAN;
    }

    @Override
    protected int getPrecedence() {
        return ExpressionParser.COMPARISON_PRECEDENCE;
    }

    @Override
    protected void toBaseString(StringBuilder sb) {
        appendOperand(sb, getLHS(), getPrecedence() + 1, false);
        sb.append(" in ");
        Expression rhs = getRHS();
        if (rhs instanceof ExpressionList || rhs instanceof Range) {
            rhs.toString(sb);
        } else {
            sb.append('(');
            if (rhs != null) rhs.toString(sb);
            sb.append(')');
        }
    }
}
