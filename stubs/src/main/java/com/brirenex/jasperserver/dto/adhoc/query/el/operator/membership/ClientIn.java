/*
 * Stand-in for com.brirenex.jasperserver.dto.adhoc.query.el.operator.membership.ClientIn,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.dto.adhoc.query.el.operator.membership;

import com.brirenex.jasperserver.dto.adhoc.query.el.ClientExpression;
import com.brirenex.jasperserver.dto.adhoc.query.el.ClientOperator;
import com.brirenex.jasperserver.dto.adhoc.query.el.ast.ClientELVisitorAdapter;
import com.brirenex.jasperserver.dto.adhoc.query.el.operator.ClientOperation;
import java.util.Arrays;

public class ClientIn extends ClientOperator {

    public ClientIn(ClientExpression lhs, ClientExpression rhs) {
        super(ClientOperation.IN, Arrays.asList(lhs, rhs));
    }

    public ClientExpression getLhs() {
        return getOperands().get(0);
    }

    public ClientExpression getRhs() {
        return getOperands().get(1);
    }

    @Override
    public void accept(ClientELVisitorAdapter visitor) {
        acceptOperands(visitor);
        visitor.visit(this);
    }
}
