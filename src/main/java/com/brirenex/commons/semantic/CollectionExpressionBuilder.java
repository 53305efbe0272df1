/*
 * Turns a collection into the source text java.util.Arrays.asList(new Object[]{...}). Each element
 * is delegated to the builder the factory returns for the element's class, or to the factory's
 * null builder when the element is null.
 */
package com.brirenex.commons.semantic;

import java.util.Collection;
import java.util.Iterator;

public class CollectionExpressionBuilder extends ExpressionBuilder {
    private ExpressionBuilderFactory builderFactory;


    public CollectionExpressionBuilder(ExpressionBuilderFactory builderFactory) {
        this.builderFactory = builderFactory;
    }

    /**
     * The superclass rejects null first, so the getClass call in the message below cannot fail.
     */
    protected void check(Object value) {
        super.check(value);
        if (!(value instanceof Collection)) {
            throw new IllegalArgumentException("Class " + value.getClass().getName() + " not supported.");
        }
    }

    protected void buildExpression(Object value) {
        constructor();
        openParenthesis();
        newArray();
        openBrace();
        values(value);
        closeBrace();
        closeParenthesis();
    }

    private void constructor() {
        expression.append("java.util.Arrays.asList");
    }

    private void newArray() {
        expression.append("new Object[]");
    }

    private void values(Object value) {
        // Elements appear in iteration order, comma-separated with no trailing comma; an empty
        // collection gives java.util.Arrays.asList(new Object[]{}).
        for (Iterator iterator = ((Collection) value).iterator(); iterator.hasNext(); ) {
            value(iterator.next());
            if (iterator.hasNext()) {
                separator();
            }
        }
    }

    /**
     * Null elements go to the dedicated null builder because the base check of other builders
     * throws on null.
     */
    private void value(Object value) {
        ExpressionBuilder builder = value == null ?
                builderFactory.getNullExpressionBuilder()
                :
                builderFactory.getExpressionBuilder(value.getClass());
        expression.append(builder.getExpression(value));
    }

}
