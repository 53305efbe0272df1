/*
 * Stand-in for com.brirenex.jasperserver.dto.adhoc.query.el.operator.ClientComparison,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.dto.adhoc.query.el.operator;

import com.brirenex.jasperserver.dto.adhoc.query.el.ClientExpression;
import com.brirenex.jasperserver.dto.adhoc.query.el.ClientOperator;
import com.brirenex.jasperserver.dto.adhoc.query.el.ast.ClientELVisitorAdapter;
import java.util.List;

public class ClientComparison extends ClientOperator {

    public ClientComparison(ClientOperation operation, List<ClientExpression> operands) {
        super(operation, operands);
    }

    public static ClientComparison createComparison(String domelOperator, List<ClientExpression> operands) {
        return new ClientComparison(ClientOperation.fromDomElOperator(domelOperator), operands);
    }

    @Override
    public void accept(ClientELVisitorAdapter visitor) {
        acceptOperands(visitor);
        visitor.visit(this);
    }
}
