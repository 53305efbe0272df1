package com.brirenex.ji.adhoc_engine;

/**
 * Common interface for elements that uses one row of the data as an aggregate row
 */
public interface Aggregate extends AppField{
    /**
     * Name of the aggregate function, with the type of its result given below.
     */
    String getAggregateFunction();
    String getReturnType();

    boolean isResolved();
}
