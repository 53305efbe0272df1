package com.brirenex.commons.dataset.expr;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * A named reference, possibly a property of a parent variable (a.b.c). Its value is a stored
 * value, or the value of its value expression; when evaluated against a row, the row value under
 * its full name.
 */
public class Variable extends Expression {
    /**
     * How names print: bare, in [brackets], or in "double quotes".
     */
    public enum QuoteType { NONE, BRACKETS, DOUBLE_QUOTES }

    private static final Pattern IDENTIFIER = Pattern.compile("[A-Za-z_$][A-Za-z0-9_$]*");

    private String name;
    private Variable parent;
    private Map<String, Variable> properties = new LinkedHashMap<String, Variable>();
    private Expression valueExpression;
    private Object value;
    private String javaType;
    private QuoteType quoteType = QuoteType.NONE;
    private boolean not;

    public Variable(String name) {
        this.name = name;
    }

    public Variable(String name, String javaType) {
        this(name);
        this.javaType = javaType;
    }

    public Variable(String name, Expression valueExpression) {
        this(name);
        this.valueExpression = valueExpression;
    }

    public Variable(String name, Expression valueExpression, String javaType) {
        this(name, valueExpression);
        this.javaType = javaType;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Variable getParent() {
        return parent;
    }

    public void setParent(Variable parent) {
        this.parent = parent;
    }

    /**
     * The dotted path from the outermost parent, each name quoted by its variable's quote type.
     */
    public String getFullName() {
        return getFullName(null);
    }

    /**
     * As getFullName, with every name quoted the given way (null: each variable's own way).
     */
    public String getFullName(QuoteType quote) {
        String own = quote(name, quote == null ? quoteType : quote);
        return parent == null ? own : parent.getFullName(quote) + "." + own;
    }

    /**
     * The parents from the outermost down, with this variable last when included.
     */
    public LinkedList<Variable> getAncestors(boolean includeSelf) {
        LinkedList<Variable> list = parent == null ? new LinkedList<Variable>() : parent.getAncestors(true);
        if (includeSelf) list.add(this);
        return list;
    }

    /**
     * True when the variable has a value, a value expression or a declared type.
     */
    public boolean isDefined() {
        return value != null || valueExpression != null || javaType != null;
    }

    public List<String> getNamePath() {
        List<String> path = parent == null ? new ArrayList<String>() : parent.getNamePath();
        path.add(name);
        return path;
    }

    static String quote(String name, QuoteType quote) {
        switch (quote) {
            case BRACKETS: return "[" + name + "]";
            case DOUBLE_QUOTES: return "\"" + name.replace("\"", "\\\"") + "\"";
            default: return name;
        }
    }

    /**
     * The child variable of that name, or null.
     */
    public Expression getProperty(String name) {
        return properties.get(name);
    }

    public void setProperty(Variable property) {
        property.setParent(this);
        if (property.getEvaluator() == null) property.setEvaluator(getEvaluator());
        properties.put(property.getName(), property);
    }

    public Map<String, Variable> getProperties() {
        return properties;
    }

    public Expression getValueExpression() {
        return valueExpression;
    }

    public void setValueExpression(Expression valueExpression) {
        this.valueExpression = valueExpression;
    }

    /**
     * The stored value, else the value of the value expression.
     */
    public Object getValue() {
        if (value == null && valueExpression != null) return valueExpression.getValue();
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    public QuoteType getQuoteType() {
        return quoteType;
    }

    public void setQuoteType(QuoteType quoteType) {
        this.quoteType = quoteType == null ? QuoteType.NONE : quoteType;
    }

    public boolean isNot() {
        return not;
    }

    public void setNot(boolean not) {
        this.not = not;
    }

    /**
     * Sets the negation and returns this variable.
     */
    public Variable not(boolean not) {
        setNot(not);
        return this;
    }

    public ExpressionType getExpressionType() {
        return ExpressionType.VARIABLE;
    }

    /**
     * From the declared Java type, else the value expression, else the stored value; null when
     * none is known.
     */
    public ObjectType getObjectType() {
        if (javaType != null) return evaluator().getObjectType(javaType);
        if (valueExpression != null) return valueExpression.getObjectType();
        if (value != null) return TypeUtil.getObjectType(value);
        return null;
    }

    @Override
    public String getJavaType() {
        if (javaType != null) return javaType;
        return super.getJavaType();
    }

    public void setJavaType(String javaType) {
        this.javaType = javaType;
    }

    @Override
    public Object clone() {
        Variable v = (Variable) super.clone();
        v.properties = new LinkedHashMap<String, Variable>(properties);
        return v;
    }

    /**
     * Names that are not plain identifiers (or a path of them) or are keywords print quoted even with
     * QuoteType NONE, so the text always parses back to the same full name.
     */
    protected void toString(StringBuilder sb) {
        if (not) sb.append("not ");
        if (parent != null) {
            parent.toString(sb);
            sb.append('.');
        }
        QuoteType q = quoteType;
        if (q == QuoteType.NONE && !isPlainPath(name)) q = QuoteType.DOUBLE_QUOTES;
        sb.append(quote(name, q));
    }

    static boolean isPlainName(String name) {
        return name != null && IDENTIFIER.matcher(name).matches() && !ExpressionParser.isKeyword(name);
    }

    static boolean isPlainPath(String name) {
        if (name == null) return false;
        for (String part : name.split("\\.", -1)) {
            if (!isPlainName(part)) return false;
        }
        return true;
    }
}
