/*
 * Stand-in for com.brirenex.jasperserver.dto.adhoc.query.el.ClientVariable,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.dto.adhoc.query.el;

import com.brirenex.jasperserver.dto.adhoc.query.el.ast.ClientELVisitorAdapter;

public class ClientVariable implements ClientExpression {
    private String name;

    public ClientVariable() {
    }

    public ClientVariable(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public ClientVariable setName(String name) {
        this.name = name;
        return this;
    }

    @Override
    public void accept(ClientELVisitorAdapter visitor) {
        visitor.visit(this);
    }

    @Override
    public String toString() {
        return name;
    }
}
