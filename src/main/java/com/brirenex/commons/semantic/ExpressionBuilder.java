/*
 * Template for turning a value into expression source text. getExpression validates the value,
 * creates a new buffer, lets the subclass append to it through buildExpression and the token
 * helpers, then reads the text and drops the buffer. The buffer is a single instance field, so an
 * instance builds one expression at a time.
 */
package com.brirenex.commons.semantic;

public abstract class ExpressionBuilder {
    protected StringBuffer expression;

    public String getExpression(Object value) {
        check(value);
        init();
        buildExpression(value);
        String result = result();
        done();
        return result;
    }

    /**
     * Base check rejects null; subclasses call it first and then add their own type checks.
     */
    protected void check(Object value) {
        if (value == null) {
            throw new IllegalArgumentException("Can't create expression for null.");
        }
    }

    /**
     * Empty by default, which makes getExpression return an empty string.
     */
    protected void buildExpression(Object value) {
    }

    protected void init() {
        expression = new StringBuffer();
    }

    protected String result() {
        return expression.toString();
    }

    /**
     * After this the buffer is null, so the helpers work only between init and done.
     */
    protected void done() {
        expression = null;
    }

    protected void openParenthesis() {
        expression.append('(');
    }

    protected void closeParenthesis() {
        expression.append(')');
    }

    protected void openBrace() {
        expression.append("{");
    }

    protected void closeBrace() {
        expression.append("}");
    }

    protected void separator() {
        expression.append(',');
    }

    protected void beginQuote() {
        expression.append('"');
    }

    protected void endQuote() {
        expression.append('"');
    }

}
