/*
 * Stand-in for com.brirenex.jasperserver.dto.adhoc.query.el.ClientLiteral,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.dto.adhoc.query.el;

import com.brirenex.jasperserver.dto.adhoc.query.el.ast.ClientELVisitorAdapter;

/**
 * A literal value. The plain class holds strings and booleans; typed literals are subclasses.
 */
public class ClientLiteral<T> implements ClientExpression {
    private T value;

    public ClientLiteral() {
    }

    public ClientLiteral(T value) {
        this.value = value;
    }

    public T getValue() {
        return value;
    }

    public ClientLiteral<T> setValue(T value) {
        this.value = value;
        return this;
    }

    @Override
    public void accept(ClientELVisitorAdapter visitor) {
        visitor.visit(this);
    }

    @Override
    public String toString() {
        if (value == null) {
            return "null";
        }
        if (value instanceof String) {
            return "'" + ((String) value).replace("'", "\\'") + "'";
        }
        return String.valueOf(value);
    }
}
