/*
 * Node for "and"/"or" chains; "or" binds looser than "and".
 */
package com.brirenex.commons.dataset.expr;

/**
 * and / or over any number of operands.
 */
public class LogicalOperator extends AbstractOperator {

    @Override
    public ExpressionType getExpressionType() {
        return ExpressionType.LOGICAL;
    }

    @Override
    public ObjectType getObjectType() {
        return ObjectType.BOOLEAN;
    }

    @Override
    protected int getPrecedence() {
        return "or".equals(getName()) ? 1 : 2;
    }

    @Override
    protected void toBaseString(StringBuilder sb) {
        // appendOperand never wraps at precedence 0, so only the explicit parentheses appear.
        if (getOperandCount() == 1) {
            // a lone condition reads as itself, so the text parses back
            sb.append('(');
            appendOperand(sb, getOperand(0), 0, false);
            sb.append(')');
            return;
        }
        // Reached only with zero operands, which print in function form.
        if (getOperandCount() < 2) {
            super.toBaseString(sb);
            return;
        }
        for (int i = 0; i < getOperandCount(); i++) {
            if (i > 0) sb.append(' ').append(getName()).append(' ');
            // Operands after the first are passed as right-hand, so equal-precedence or
            // other-named logical operands get parentheses.
            appendOperand(sb, getOperand(i), getPrecedence(), i > 0);
        }
    }
}
