/*
 * Stand-in for com.brirenex.jasperserver.dto.adhoc.query.el.operator.ClientLogical,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.dto.adhoc.query.el.operator;

import com.brirenex.jasperserver.dto.adhoc.query.el.ClientExpression;
import com.brirenex.jasperserver.dto.adhoc.query.el.ClientOperator;
import com.brirenex.jasperserver.dto.adhoc.query.el.ast.ClientELVisitorAdapter;
import com.brirenex.jasperserver.dto.adhoc.query.el.operator.logical.ClientAnd;
import com.brirenex.jasperserver.dto.adhoc.query.el.operator.logical.ClientOr;
import java.util.List;

public class ClientLogical extends ClientOperator {

    public ClientLogical(ClientOperation operation, List<ClientExpression> operands) {
        super(operation, operands);
    }

    public static ClientLogical createLogical(String domelOperator, List<ClientExpression> operands) {
        ClientOperation operation = ClientOperation.fromDomElOperator(domelOperator);
        if (operation == ClientOperation.AND) {
            return new ClientAnd(operands);
        } else if (operation == ClientOperation.OR) {
            return new ClientOr(operands);
        }
        return new ClientLogical(operation, operands);
    }

    public static ClientLogical createLogical(String domelOperator, List<ClientExpression> operands, boolean paren) {
        ClientLogical result = createLogical(domelOperator, operands);
        result.setParen(paren);
        return result;
    }

    @Override
    public void accept(ClientELVisitorAdapter visitor) {
        acceptOperands(visitor);
        visitor.visit(this);
    }
}
