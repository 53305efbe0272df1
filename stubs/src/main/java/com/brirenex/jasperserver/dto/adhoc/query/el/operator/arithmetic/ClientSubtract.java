/*
 * Stand-in for com.brirenex.jasperserver.dto.adhoc.query.el.operator.arithmetic.ClientSubtract,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.dto.adhoc.query.el.operator.arithmetic;

import com.brirenex.jasperserver.dto.adhoc.query.el.ClientOperator;
import com.brirenex.jasperserver.dto.adhoc.query.el.ast.ClientELVisitorAdapter;
import com.brirenex.jasperserver.dto.adhoc.query.el.operator.ClientOperation;

public class ClientSubtract extends ClientOperator {

    public ClientSubtract() {
        super(ClientOperation.SUBTRACT);
    }

    @Override
    public void accept(ClientELVisitorAdapter visitor) {
        acceptOperands(visitor);
        visitor.visit(this);
    }
}
