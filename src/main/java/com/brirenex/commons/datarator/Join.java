package com.brirenex.commons.datarator;

import com.brirenex.commons.dataset.expr.Expression;

import java.io.Serializable;

/**
 * A join between two tables of a join group: left and right aliases, join type, the join
 * expression as text (and once parsed) and the weight used to choose among join paths.
 */
public class Join implements Serializable {

    private String left;
    private String right;
    private String type;
    private String expr;
    private transient Expression parsedExpr;
    private Integer weight;

    public String getLeft() {
        return left;
    }

    public void setLeft(String left) {
        this.left = left;
    }

    public String getRight() {
        return right;
    }

    public void setRight(String right) {
        this.right = right;
    }

    /**
     * @return the join type, e.g. "inner", "leftOuter", "rightOuter" or "fullOuter"
     */
    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getExpr() {
        return expr;
    }

    public void setExpr(String expr) {
        this.expr = expr;
        this.parsedExpr = null;
    }

    public Expression getParsedExpr() {
        return parsedExpr;
    }

    public void setParsedExpr(Expression parsedExpr) {
        this.parsedExpr = parsedExpr;
    }

    public Integer getWeight() {
        return weight;
    }

    public void setWeight(Integer weight) {
        this.weight = weight;
    }

    @Override
    public String toString() {
        return left + " " + type + " " + right + " on " + expr;
    }
}
