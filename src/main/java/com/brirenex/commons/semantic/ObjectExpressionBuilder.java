/*
 * Builds the source text of a constructor call from a value, such as new java.lang.Integer("42")
 * for the Integer 42, passing the value's toString form as one quoted argument. A Literal is
 * unwrapped to its inner value in both check and buildExpression, so the class checked is the same
 * class that is named.
 */
package com.brirenex.commons.semantic;

import com.brirenex.commons.dataset.expr.Literal;

public class ObjectExpressionBuilder extends ExpressionBuilder {
	
    protected void check(Object value){
    	super.check(value);
    	
    	if (value instanceof Literal) {
    		value = ((Literal) value).getValue();
    	}
    	Class clazz = value.getClass();
    	
        // check if class has constructor with one parameter of String type
    	try{
    		// getConstructor finds only public constructors, so a class whose String constructor
    		// is not public is rejected here as well.
    		clazz.getConstructor(new Class[]{String.class});
    	}catch(Exception ex){
    		throw new IllegalArgumentException("Class '" + clazz.getName() + "' doesn't have supported constructor.");
    	}
    }
	
    protected void buildExpression(Object value){
    	if (value instanceof Literal) {
    		value = ((Literal) value).getValue();
    	}
        newKeyword();
        constructor(value);
        openParenthesis();
        beginQuote();
        value(value);
        endQuote();
        closeParenthesis();
    }

    private void newKeyword(){
	    expression.append("new ");
    }

    private void constructor(Object value){
    	Class clazz = value.getClass();
	    expression.append(clazz.getName());
    }
    
    private void value(Object value){
	    // Backslashes are escaped before quotes so the backslashes added for quotes are not
	    // doubled again: a"b becomes a\"b and a\b becomes a\\b.
	    expression.append(value.toString().replace("\\", "\\\\").replace("\"", "\\\""));
    }

}
