package com.brirenex.ji.adhoc.strategy;

import java.io.Serializable;

/**
 * How a domain data strategy computes one aggregate function, configured per function name: the
 * aggregate function the base query uses for it, and the calculation method, such as "sqlUnionAll"
 * for totals computed by a union of SQL queries.
 */
public class AggregateConfig implements Serializable {
    private static final long serialVersionUID = 1L;

    private String name;
    private String functionName;
    private String calcMethod;

    /**
     * The function name users choose, which the config is looked up by.
     */
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getFunctionName() {
        return functionName;
    }

    public void setFunctionName(String functionName) {
        this.functionName = functionName;
    }

    public String getCalcMethod() {
        return calcMethod;
    }

    public void setCalcMethod(String calcMethod) {
        this.calcMethod = calcMethod;
    }
}
