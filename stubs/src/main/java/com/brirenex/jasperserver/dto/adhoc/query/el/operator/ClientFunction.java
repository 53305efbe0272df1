/*
 * Stand-in for com.brirenex.jasperserver.dto.adhoc.query.el.operator.ClientFunction,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.dto.adhoc.query.el.operator;

import com.brirenex.jasperserver.dto.adhoc.query.el.ClientExpression;
import com.brirenex.jasperserver.dto.adhoc.query.el.ClientOperator;
import com.brirenex.jasperserver.dto.adhoc.query.el.ast.ClientELVisitorAdapter;
import java.util.List;

public class ClientFunction extends ClientOperator {
    private String functionName;

    public ClientFunction(String functionName, List<ClientExpression> operands) {
        super(ClientOperation.FUNCTION, operands);
        this.functionName = functionName;
    }

    public String getFunctionName() {
        return functionName;
    }

    @Override
    public void accept(ClientELVisitorAdapter visitor) {
        acceptOperands(visitor);
        visitor.visit(this);
    }

    @Override
    public String toString() {
        return functionName + "(" + operandsToString(", ") + ")";
    }
}
