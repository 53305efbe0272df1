/*
 * Stand-in for com.brirenex.jasperserver.dto.adhoc.query.el.ClientOperator,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.dto.adhoc.query.el;

import com.brirenex.jasperserver.dto.adhoc.query.el.ast.ClientELVisitorAdapter;
import com.brirenex.jasperserver.dto.adhoc.query.el.operator.ClientOperation;
import java.util.ArrayList;
import java.util.List;

public abstract class ClientOperator implements ClientExpression {
    private ClientOperation operator;
    private List<ClientExpression> operands = new ArrayList<ClientExpression>();
    private boolean paren;

    protected ClientOperator(ClientOperation operator) {
        this.operator = operator;
    }

    protected ClientOperator(ClientOperation operator, List<ClientExpression> operands) {
        this.operator = operator;
        setOperands(operands);
    }

    public ClientOperation getOperator() {
        return operator;
    }

    public List<ClientExpression> getOperands() {
        return operands;
    }

    public ClientOperator setOperands(List<ClientExpression> operands) {
        this.operands = operands == null ? new ArrayList<ClientExpression>() : new ArrayList<ClientExpression>(operands);
        return this;
    }

    public boolean hasParen() {
        return paren;
    }

    public ClientOperator setParen(boolean paren) {
        this.paren = paren;
        return this;
    }

    protected void acceptOperands(ClientELVisitorAdapter visitor) {
        for (ClientExpression operand : operands) {
            if (operand != null) {
                operand.accept(visitor);
            }
        }
    }

    @Override
    public void accept(ClientELVisitorAdapter visitor) {
        acceptOperands(visitor);
        visitor.visit(this);
    }

    protected String operandsToString(String separator) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < operands.size(); i++) {
            if (i > 0) {
                sb.append(separator);
            }
            sb.append(operands.get(i));
        }
        return sb.toString();
    }

    protected String wrap(String text) {
        return paren ? "(" + text + ")" : text;
    }

    @Override
    public String toString() {
        return wrap(operandsToString(" " + operator.getName() + " "));
    }
}
