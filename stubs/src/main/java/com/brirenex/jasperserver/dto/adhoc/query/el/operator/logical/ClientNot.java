/*
 * Stand-in for com.brirenex.jasperserver.dto.adhoc.query.el.operator.logical.ClientNot,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.dto.adhoc.query.el.operator.logical;

import com.brirenex.jasperserver.dto.adhoc.query.el.ClientExpression;
import com.brirenex.jasperserver.dto.adhoc.query.el.ClientOperator;
import com.brirenex.jasperserver.dto.adhoc.query.el.ast.ClientELVisitorAdapter;
import com.brirenex.jasperserver.dto.adhoc.query.el.operator.ClientOperation;
import java.util.Collections;

public class ClientNot extends ClientOperator {

    public ClientNot(ClientExpression operand) {
        super(ClientOperation.NOT, Collections.singletonList(operand));
    }

    public ClientExpression getOperand() {
        return getOperands().isEmpty() ? null : getOperands().get(0);
    }

    @Override
    public void accept(ClientELVisitorAdapter visitor) {
        acceptOperands(visitor);
        visitor.visit(this);
    }

    @Override
    public String toString() {
        return "not (" + getOperand() + ")";
    }
}
