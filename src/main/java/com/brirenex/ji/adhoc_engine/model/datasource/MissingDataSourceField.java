/*
 * A field whose constructor arguments and aggregate settings are all empty strings rather than
 * null.
 */
package com.brirenex.ji.adhoc_engine.model.datasource;

public class MissingDataSourceField extends DataSourceField {

    public MissingDataSourceField() {
        super("", "", "", "");
        setAggregateFunction("");
        setAggregateExpression("");
        setAggregateArg("");
        setAggregateFormat("");
        setAggregateType("");
    }
}
