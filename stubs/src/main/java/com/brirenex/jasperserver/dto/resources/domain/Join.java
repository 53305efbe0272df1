/*
 * Stand-in for com.brirenex.jasperserver.dto.resources.domain.Join,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.dto.resources.domain;

import com.brirenex.jasperserver.dto.adhoc.query.el.ClientExpressionContainer;

import java.util.Objects;

/**
 * One join of a join group: left and right table, join type, weight and join condition.
 */
public class Join {
    public enum JoinType {inner, leftOuter, rightOuter, fullOuter}

    private String left;
    private String right;
    private String type;
    private Integer weight;
    private ClientExpressionContainer expression;

    public String getLeft() {
        return left;
    }

    public Join setLeft(String left) {
        this.left = left;
        return this;
    }

    public String getRight() {
        return right;
    }

    public Join setRight(String right) {
        this.right = right;
        return this;
    }

    public String getType() {
        return type;
    }

    public Join setType(String type) {
        this.type = type;
        return this;
    }

    public Integer getWeight() {
        return weight;
    }

    public Join setWeight(Integer weight) {
        this.weight = weight;
        return this;
    }

    public ClientExpressionContainer getExpression() {
        return expression;
    }

    public Join setExpression(ClientExpressionContainer expression) {
        this.expression = expression;
        return this;
    }

    /** Copy of this join; the expression container is copied too. */
    public Join deepClone() {
        ClientExpressionContainer expressionCopy = expression == null ? null
                : new ClientExpressionContainer().setString(expression.getString()).setObject(expression.getObject());
        return new Join().setLeft(left).setRight(right).setType(type).setWeight(weight).setExpression(expressionCopy);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Join)) return false;
        Join join = (Join) o;
        return Objects.equals(left, join.left) && Objects.equals(right, join.right) && Objects.equals(type, join.type)
                && Objects.equals(weight, join.weight) && Objects.equals(expression, join.expression);
    }

    @Override
    public int hashCode() {
        return Objects.hash(left, right, type, weight);
    }

    @Override
    public String toString() {
        return "Join{left='" + left + "', right='" + right + "', type='" + type + "', weight=" + weight
                + ", expression=" + expression + "}";
    }
}
