/*
 * Holds the result of validating an expression: the expression text and a map of aggregate
 * function entries, both given to the constructor and replaceable through the setters.
 */
package com.brirenex.ji.jaxrs.adhoc;

import java.util.Map;

public class JsonValidateResponse {
    private String expression;
    private Map<String,String> aggregateFunctions;

    /**
     * Stores the map reference as given, so later changes the caller makes to that map show
     * through getAggregateFunctions.
     */
    public JsonValidateResponse(String expression, Map<String, String> aggregateFunctions) {
        this.expression = expression;
        this.aggregateFunctions = aggregateFunctions;
    }

    public String getExpression() {
        return expression;
    }

    public void setExpression(String expression) {
        this.expression = expression;
    }

    public Map<String, String> getAggregateFunctions() {
        return aggregateFunctions;
    }

    public void setAggregateFunctions(Map<String, String> aggregateFunctions) {
        this.aggregateFunctions = aggregateFunctions;
    }
}
