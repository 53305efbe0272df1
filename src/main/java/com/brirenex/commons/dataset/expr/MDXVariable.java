package com.brirenex.commons.dataset.expr;

import com.brirenex.commons.formula.Field;

/**
 * A dimension, level, measure or member of an OLAP cube, written in brackets ([Time].[2024]).
 * Properties are the members below it.
 */
public class MDXVariable extends Variable {
    private Field field;
    private Field.Kind kind;

    public MDXVariable(String name, Field.Kind kind) {
        super(name);
        this.kind = kind;
        setQuoteType(QuoteType.BRACKETS);
    }

    public MDXVariable(String name, Field field) {
        this(name, field.getKind());
        this.field = field;
    }

    public MDXVariable(Field field) {
        this(field.getName(), field);
    }

    public ObjectType getObjectType() {
        return evaluator().getObjectType(getJavaType());
    }

    public String getJavaType() {
        return field != null ? field.getType() : String.class.getName();
    }

    public Field.Kind getKind() {
        return kind;
    }

    public Field getField() {
        return field;
    }

    public MDXVariable getProperty(String name) {
        return getProperty(name, Field.Kind.MEMBER);
    }

    /**
     * The child of that name, made (as the given kind) when missing; [NULL] stands for the NULL
     * member, and a name ending in this variable's own bracketed name is tried without it.
     */
    public MDXVariable getProperty(String name, Field.Kind childKind) {
        if (name.equals("[NULL]")) name = "NULL";
        MDXVariable prop = (MDXVariable) super.getProperty(name);
        if (prop == null && name.endsWith("[" + getName() + "]")) {
            prop = (MDXVariable) super.getProperty(name.substring(0, name.length() - getName().length() - 2));
        }
        if (prop == null) {
            prop = new MDXVariable(name, childKind);
            setProperty(prop);
        }
        return prop;
    }
}
