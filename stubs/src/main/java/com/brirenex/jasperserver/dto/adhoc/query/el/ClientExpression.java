/*
 * Stand-in for com.brirenex.jasperserver.dto.adhoc.query.el.ClientExpression,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.dto.adhoc.query.el;

import com.brirenex.jasperserver.dto.adhoc.query.el.ast.ClientELVisitorAdapter;

/**
 * A node of the client expression tree. toString gives the expression text.
 */
public interface ClientExpression {

    /**
     * Visits the children first, then this node.
     */
    void accept(ClientELVisitorAdapter visitor);
}
