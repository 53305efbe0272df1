/*
 * Stand-in for com.brirenex.jasperserver.dto.adhoc.query.el.ClientExpressionContainer,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.dto.adhoc.query.el;

import com.fasterxml.jackson.annotation.JsonIgnore;

/**
 * Holds an expression as text, as an object tree, or both.
 */
public class ClientExpressionContainer {
    private String string;
    private ClientExpression object;

    public ClientExpressionContainer() {
    }

    public ClientExpressionContainer(String string) {
        this.string = string;
    }

    public ClientExpressionContainer(ClientExpression object) {
        this.object = object;
    }

    public String getString() {
        return string;
    }

    public ClientExpressionContainer setString(String string) {
        this.string = string;
        return this;
    }

    public ClientExpression getObject() {
        return object;
    }

    public ClientExpressionContainer setObject(ClientExpression object) {
        this.object = object;
        return this;
    }

    /** The expression as text: the string form, else the object form rendered. */
    @JsonIgnore
    public String getExpression() {
        return string != null ? string : object != null ? object.toString() : null;
    }

    @Override
    public String toString() {
        return string != null ? string : String.valueOf(object);
    }
}
