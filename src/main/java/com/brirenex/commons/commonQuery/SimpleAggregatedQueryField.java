/*
 * Adds an aggregate function name and an argument list to a query field whose value is a field
 * name.
 */
package com.brirenex.commons.commonQuery;

import java.util.ArrayList;
import java.util.List;

/**
 * A field aggregating another field with a function (Sum, Count ...) and its arguments.
 */
public class SimpleAggregatedQueryField extends BaseQueryField<String> {

    private final String aggregateFunction;
    private final List<String> arguments;

    public SimpleAggregatedQueryField(String id, String fieldName, String aggregateFunction, List<String> arguments) {
        super(id, fieldName);
        this.aggregateFunction = aggregateFunction;
        // Copying keeps later changes to the caller's list out of this field, and null becomes an
        // empty list; getArguments returns this copy itself.
        this.arguments = arguments == null ? new ArrayList<String>() : new ArrayList<String>(arguments);
    }

    public String getAggregateFunction() {
        return aggregateFunction;
    }

    public List<String> getArguments() {
        return arguments;
    }
}
