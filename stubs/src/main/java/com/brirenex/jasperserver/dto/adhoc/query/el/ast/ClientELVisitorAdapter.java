/*
 * Stand-in for com.brirenex.jasperserver.dto.adhoc.query.el.ast.ClientELVisitorAdapter,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.dto.adhoc.query.el.ast;

import com.brirenex.jasperserver.dto.adhoc.query.el.ClientOperator;
import com.brirenex.jasperserver.dto.adhoc.query.el.ClientVariable;
import com.brirenex.jasperserver.dto.adhoc.query.el.ClientLiteral;
import com.brirenex.jasperserver.dto.adhoc.query.el.ClientList;
import com.brirenex.jasperserver.dto.adhoc.query.el.range.ClientRange;
import com.brirenex.jasperserver.dto.adhoc.query.el.operator.ClientComparison;
import com.brirenex.jasperserver.dto.adhoc.query.el.operator.ClientFunction;
import com.brirenex.jasperserver.dto.adhoc.query.el.operator.ClientLogical;
import com.brirenex.jasperserver.dto.adhoc.query.el.operator.logical.ClientAnd;
import com.brirenex.jasperserver.dto.adhoc.query.el.operator.logical.ClientOr;
import com.brirenex.jasperserver.dto.adhoc.query.el.operator.logical.ClientNot;
import com.brirenex.jasperserver.dto.adhoc.query.el.operator.membership.ClientIn;
import com.brirenex.jasperserver.dto.adhoc.query.el.operator.arithmetic.ClientAdd;
import com.brirenex.jasperserver.dto.adhoc.query.el.operator.arithmetic.ClientSubtract;
import com.brirenex.jasperserver.dto.adhoc.query.el.operator.arithmetic.ClientMultiply;
import com.brirenex.jasperserver.dto.adhoc.query.el.operator.arithmetic.ClientDivide;
import com.brirenex.jasperserver.dto.adhoc.query.el.operator.arithmetic.ClientPercentRatio;

/**
 * Visitor over the client expression tree with empty handlers; subclasses override the nodes they handle.
 */
public class ClientELVisitorAdapter {

    public void visit(ClientOperator expression) {
    }

    public void visit(ClientVariable expression) {
    }

    public void visit(ClientLiteral expression) {
    }

    public void visit(ClientList expression) {
    }

    public void visit(ClientRange expression) {
    }

    public void visit(ClientComparison expression) {
    }

    public void visit(ClientFunction expression) {
    }

    public void visit(ClientLogical expression) {
    }

    public void visit(ClientAnd expression) {
    }

    public void visit(ClientOr expression) {
    }

    public void visit(ClientNot expression) {
    }

    public void visit(ClientIn expression) {
    }

    public void visit(ClientAdd expression) {
    }

    public void visit(ClientSubtract expression) {
    }

    public void visit(ClientMultiply expression) {
    }

    public void visit(ClientDivide expression) {
    }

    public void visit(ClientPercentRatio expression) {
    }
}
