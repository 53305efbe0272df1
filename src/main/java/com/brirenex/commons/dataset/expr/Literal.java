/*
 * Leaf expression holding a constant value, with an optional explicit type that overrides the one
 * inferred from the value. Printing turns the value back into literal syntax the parser reads.
 */
package com.brirenex.commons.dataset.expr;

import java.math.BigDecimal;

/**
 * A constant. Strings print in single quotes (a quote inside doubled, a backslash escaped with a
 * backslash), numbers and booleans plainly, null as null, dates through the typed subclasses.
 */
public class Literal extends Expression {
    private Object value;
    /**
     * Null means the type is derived from the value on each call.
     */
    private ObjectType objectType;

    public Literal() {
    }

    public Literal(Object value) {
        this(value, null);
    }

    public Literal(Object value, ObjectType objectType) {
        this.value = value;
        this.objectType = objectType;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    /**
     * The type given at construction, else the type of the value.
     */
    public ObjectType getObjectType() {
        if (objectType != null) return objectType;
        // java.sql.Date is a java.util.Date and lands here; Time and Timestamp are excluded so
        // TypeUtil can classify them.
        if (value instanceof java.util.Date && !(value instanceof java.sql.Time) && !(value instanceof java.sql.Timestamp)) {
            return ObjectType.DATE;
        }
        return TypeUtil.getObjectType(value);
    }

    public void setObjectType(ObjectType objectType) {
        this.objectType = objectType;
    }

    @Override
    public String getJavaType() {
        // Without an explicit type the value's own class is reported, e.g. an Integer value gives
        // "java.lang.Integer".
        if (value != null && objectType == null) return value.getClass().getName();
        return super.getJavaType();
    }

    public ExpressionType getExpressionType() {
        return ExpressionType.LITERAL;
    }

    protected void toString(StringBuilder sb) {
        // Null prints as null even when an explicit type is set.
        if (value == null) {
            sb.append("null");
        } else if (value instanceof String || value instanceof Character) {
            quote(sb, value.toString());
        } else if (value instanceof BigDecimal) {
            // toPlainString avoids exponent form, e.g. 1E+3 prints as 1000.
            sb.append(((BigDecimal) value).toPlainString());
        } else if (value instanceof Number || value instanceof Boolean) {
            sb.append(value);
        } else if (value instanceof java.sql.Timestamp) {
            sb.append("ts");
            quote(sb, TimestampLiteral.format((java.sql.Timestamp) value, null));
        } else if (value instanceof java.sql.Time) {
            sb.append("t");
            quote(sb, TimeLiteral.format((java.sql.Time) value, null));
        } else if (value instanceof java.util.Date) {
            sb.append("d");
            quote(sb, DateLiteral.getFormat().format((java.util.Date) value));
        } else {
            quote(sb, value.toString());
        }
    }

    public static void quote(StringBuilder sb, String s) {
        sb.append('\'');
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // Each backslash is written twice and each quote doubled, e.g. it's gives 'it''s' and
            // a\b gives 'a\\b'.
            if (c == '\\') sb.append('\\');
            sb.append(c);
            if (c == '\'') sb.append('\'');
        }
        sb.append('\'');
    }
}
