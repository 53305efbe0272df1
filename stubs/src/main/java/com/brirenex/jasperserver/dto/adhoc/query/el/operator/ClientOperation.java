/*
 * Stand-in for com.brirenex.jasperserver.dto.adhoc.query.el.operator.ClientOperation,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.dto.adhoc.query.el.operator;

/**
 * Operations of the client expression tree: the client symbol and the domEL operator name.
 */
public enum ClientOperation {
    EQUALS("==", "equals"),
    NOT_EQUAL("!=", "notEqual"),
    GREATER(">", "greater"),
    GREATER_OR_EQUAL(">=", "greaterOrEqual"),
    LESS("<", "less"),
    LESS_OR_EQUAL("<=", "lessOrEqual"),
    AND("and", "and"),
    OR("or", "or"),
    NOT("not", "not"),
    IN("in", "in"),
    ADD("+", "add"),
    SUBTRACT("-", "subtract"),
    MULTIPLY("*", "multiply"),
    DIVIDE("/", "divide"),
    PERCENT_FIELD_RATIO("%", "percentRatio"),
    FUNCTION("function", "function");

    private final String name;
    private final String domelOperator;

    ClientOperation(String name, String domelOperator) {
        this.name = name;
        this.domelOperator = domelOperator;
    }

    public String getName() {
        return name;
    }

    public String getDomelOperator() {
        return domelOperator;
    }

    public static ClientOperation fromDomElOperator(String domelOperator) {
        for (ClientOperation operation : values()) {
            if (operation.domelOperator.equals(domelOperator)) {
                return operation;
            }
        }
        throw new IllegalArgumentException("Unknown operator " + domelOperator);
    }
}
