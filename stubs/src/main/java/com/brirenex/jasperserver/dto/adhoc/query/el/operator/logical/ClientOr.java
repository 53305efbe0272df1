/*
 * Stand-in for com.brirenex.jasperserver.dto.adhoc.query.el.operator.logical.ClientOr,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.dto.adhoc.query.el.operator.logical;

import com.brirenex.jasperserver.dto.adhoc.query.el.ClientExpression;
import com.brirenex.jasperserver.dto.adhoc.query.el.ast.ClientELVisitorAdapter;
import com.brirenex.jasperserver.dto.adhoc.query.el.operator.ClientLogical;
import com.brirenex.jasperserver.dto.adhoc.query.el.operator.ClientOperation;
import java.util.List;

public class ClientOr extends ClientLogical {

    public ClientOr(List<ClientExpression> operands) {
        super(ClientOperation.OR, operands);
    }

    @Override
    public void accept(ClientELVisitorAdapter visitor) {
        acceptOperands(visitor);
        visitor.visit(this);
    }
}
