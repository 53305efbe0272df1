/*
 * A range node written (start : end), either bound of which may be null. Its value is a
 * two-element list of the bound values. Its type is the start's type unless that is missing or
 * NULL. Cloning also copies both bounds, so a clone can be edited apart from the original.
 */
package com.brirenex.commons.dataset.expr;

import java.util.Arrays;

/**
 * An inclusive range, written (start : end); the right side of in.
 */
public class Range extends Expression {
    private Expression start;
    private Expression end;

    /**
     * Leaves both bounds null until the setters fill them in.
     */
    public Range() {
    }

    public Range(Expression start, Expression end) {
        this.start = start;
        this.end = end;
    }

    public Expression getStart() {
        return start;
    }

    public void setStart(Expression start) {
        this.start = start;
    }

    public Expression getEnd() {
        return end;
    }

    public void setEnd(Expression end) {
        this.end = end;
    }

    public ExpressionType getExpressionType() {
        return ExpressionType.RANGE;
    }

    /**
     * The start and end values.
     */
    public Object getValue() {
        // Null bounds stay as null entries, so (5 : null) gives [5, null]. Arrays.asList returns a
        // fixed-size list.
        return Arrays.asList(start == null ? null : start.getValue(), end == null ? null : end.getValue());
    }

    public ObjectType getObjectType() {
        ObjectType t = start == null ? null : start.getObjectType();
        // Falls back to the end's type when the start has no type or the NULL type. For example,
        // (null : 10) takes the end's type.
        return t == null || ObjectType.NULL.equals(t) ? (end == null ? null : end.getObjectType()) : t;
    }

    @Override
    public Object clone() {
        // super.clone gives a shallow copy, so the bounds are cloned below; otherwise editing a
        // bound of one range would change the other.
        Range r = (Range) super.clone();
        if (start != null) r.start = (Expression) start.clone();
        if (end != null) r.end = (Expression) end.clone();
        return r;
    }

    protected void toString(StringBuilder sb) {
        sb.append('(');
        // A missing bound prints as the word null, so both sides of the colon always appear.
        if (start == null) sb.append("null"); else start.toString(sb);
        sb.append(" : ");
        if (end == null) sb.append("null"); else end.toString(sb);
        sb.append(')');
    }
}
