/*
 * Stand-in for com.brirenex.jasperserver.dto.adhoc.query.el.operator.logical.ClientAnd,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.dto.adhoc.query.el.operator.logical;

import com.brirenex.jasperserver.dto.adhoc.query.el.ClientExpression;
import com.brirenex.jasperserver.dto.adhoc.query.el.ast.ClientELVisitorAdapter;
import com.brirenex.jasperserver.dto.adhoc.query.el.operator.ClientLogical;
import com.brirenex.jasperserver.dto.adhoc.query.el.operator.ClientOperation;
import java.util.List;

public class ClientAnd extends ClientLogical {

    public ClientAnd(List<ClientExpression> operands) {
        super(ClientOperation.AND, operands);
    }

    @Override
    public void accept(ClientELVisitorAdapter visitor) {
        acceptOperands(visitor);
        visitor.visit(this);
    }
}
