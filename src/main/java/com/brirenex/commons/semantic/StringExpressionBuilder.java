/*
 * Renders a value's toString form between beginQuote and endQuote, escaped by
 * StringEscapeUtils.escapeJava, so a tab becomes \t and a quote becomes \".
 */
package com.brirenex.commons.semantic;

import org.apache.commons.lang.StringEscapeUtils;

public class StringExpressionBuilder extends ExpressionBuilder {

    protected void check(Object value){
    	super.check(value);
	    // string doesn't require any check
    }
    
    protected void buildExpression(Object value){
        beginQuote();
        expression.append(escape(value));
        endQuote();
    }
    
    private String escape(Object value){
    	String escapedValue = value.toString();
    	return StringEscapeUtils.escapeJava(escapedValue);
    }
}
