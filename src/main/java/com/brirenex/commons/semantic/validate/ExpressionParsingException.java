package com.brirenex.commons.semantic.validate;

/**
 * Raised for a DomEL expression that cannot be parsed; the cause is the parser's error.
 */
public class ExpressionParsingException extends DomainValidateException {
    protected String expressionString;
    protected ExpressionLocation expressionLocation;

    public ExpressionParsingException(String message, String expressionString, ExpressionLocation expressionLocation, Throwable cause) {
        super(message, cause);
        this.expressionString = expressionString;
        this.expressionLocation = expressionLocation;
    }

    public String getExpressionString() {
        return expressionString;
    }

    public ExpressionLocation getExpressionLocation() {
        return expressionLocation;
    }
}
