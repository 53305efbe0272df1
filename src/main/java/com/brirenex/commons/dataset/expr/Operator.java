package com.brirenex.commons.dataset.expr;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * An operation on operand expressions, named by its definition (e.g. "equals", "and", "add",
 * "in", "Sum"). Infix operators print with their symbol, functions as name(args). The not flag
 * negates the result; the paren flag keeps explicit parentheses.
 */
public abstract class Operator extends Expression {
    private String name;
    private List<Expression> operands = new ArrayList<Expression>();
    private OperatorDefinition definition;
    private boolean not;
    private boolean paren;
    private String externalJavaType;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public OperatorDefinition getDefinition() {
        return definition;
    }

    public void setDefinition(OperatorDefinition definition) {
        this.definition = definition;
        if (name == null && definition != null) name = definition.getName();
    }

    public List<Expression> getOperands() {
        return operands;
    }

    public void setOperands(List<Expression> operands) {
        this.operands = new ArrayList<Expression>(operands);
    }

    public void setOperands(Expression... operands) {
        setOperands(Arrays.asList(operands));
    }

    public Expression getOperand(int i) {
        return operands.get(i);
    }

    public void setOperand(int i, Expression e) {
        operands.set(i, e);
    }

    public void addOperand(Expression e) {
        operands.add(e);
    }

    public int getOperandCount() {
        return operands.size();
    }

    public boolean isNot() {
        return not;
    }

    public void setNot(boolean not) {
        this.not = not;
    }

    public boolean isParen() {
        return paren;
    }

    public void setParen(boolean paren) {
        this.paren = paren;
    }

    /**
     * The infix symbol (e.g. ==), or null for functions.
     */
    public String getSymbol() {
        return definition != null ? definition.getSymbol() : null;
    }

    public Expression getLHS() {
        return operands.isEmpty() ? null : operands.get(0);
    }

    public Expression getRHS() {
        return operands.size() > 1 ? operands.get(1) : null;
    }

    /**
     * A result type set from outside (e.g. the type of the field the operator computes); it
     * takes precedence over the definition's.
     */
    public String getExternalJavaType() {
        return externalJavaType;
    }

    public void setExternalJavaType(String externalJavaType) {
        this.externalJavaType = externalJavaType;
    }

    public boolean isUnary() {
        return operands.size() == 1;
    }

    public boolean isBinary() {
        return operands.size() == 2;
    }

    public boolean isAnyAry() {
        return !isUnary() && !isBinary();
    }

    public ExpressionType getExpressionType() {
        return ExpressionType.OPERATOR;
    }

    /**
     * The definition's result type; an ANY result takes the widest operand type.
     */
    public ObjectType getObjectType() {
        if (externalJavaType != null) return evaluator().getObjectType(externalJavaType);
        ObjectType t = definition != null ? definition.getObjectType() : null;
        if (t != null && !ObjectType.ANY.equals(t)) return t;
        ObjectType result = null;
        for (Expression e : operands) {
            ObjectType ot = e == null ? null : e.getObjectType();
            if (ot == null || ObjectType.NULL.equals(ot)) continue;
            if (result == null || (ObjectType.INTEGER.equals(result) && ot.isNumeric())) result = ot;
        }
        return result != null ? result : t;
    }

    @Override
    public String getJavaType() {
        if (externalJavaType != null) return externalJavaType;
        if (definition != null && definition.getJavaType() != null && !ObjectType.ANY.equals(definition.getObjectType())) {
            return definition.getJavaType();
        }
        return super.getJavaType();
    }

    /**
     * Computed by the evaluator, with variables taking their stored values.
     */
    public Object getValue() {
        return evaluator().evaluate(this, null);
    }

    /**
     * Copies the operand list too; operands themselves are cloned.
     */
    @Override
    public Object clone() {
        Operator o = (Operator) super.clone();
        o.operands = new ArrayList<Expression>();
        for (Expression e : operands) o.operands.add(e == null ? null : (Expression) e.clone());
        return o;
    }

    /**
     * Binding strength when printed infix; 0 for functions.
     */
    protected int getPrecedence() {
        return definition != null && definition.getSymbol() != null ? definition.getPrecedence() : 0;
    }

    /**
     * The text without the not flag and outer parentheses.
     */
    public String toBaseString() {
        StringBuilder sb = new StringBuilder();
        toBaseString(sb);
        return sb.toString();
    }

    protected void toBaseString(StringBuilder sb) {
        String symbol = definition != null ? definition.getSymbol() : null;
        if (symbol == null || operands.size() < 2) {
            sb.append(Variable.isPlainName(name) ? name : Variable.quote(name, Variable.QuoteType.DOUBLE_QUOTES)).append('(');
            for (int i = 0; i < operands.size(); i++) {
                if (i > 0) sb.append(", ");
                appendOperand(sb, operands.get(i), 0, false);
            }
            sb.append(')');
        } else {
            for (int i = 0; i < operands.size(); i++) {
                if (i > 0) sb.append(' ').append(symbol).append(' ');
                appendOperand(sb, operands.get(i), getPrecedence(), i > 0);
            }
        }
    }

    /**
     * Operands that bind looser than this operator (or as loose, on the right) are put in
     * parentheses so the text parses back to the same tree.
     */
    protected void appendOperand(StringBuilder sb, Expression e, int precedence, boolean right) {
        if (e == null) {
            sb.append("null");
            return;
        }
        boolean wrap = false;
        if (e instanceof Operator && !((Operator) e).paren && precedence > 0) {
            Operator o = (Operator) e;
            int p = o.not ? ExpressionParser.NOT_PRECEDENCE : o.getPrecedence();
            wrap = p > 0 && (p < precedence || (p == precedence && (right || precedence == ExpressionParser.COMPARISON_PRECEDENCE
                    || (this instanceof LogicalOperator && !name.equals(o.name)))));
        }
        if (wrap) sb.append('(');
        e.toString(sb);
        if (wrap) sb.append(')');
    }

    protected void toString(StringBuilder sb) {
        if (not) sb.append("not ");
        boolean p = paren || (not && getPrecedence() > 0);
        if (p) sb.append('(');
        toBaseString(sb);
        if (p) sb.append(')');
    }
}
