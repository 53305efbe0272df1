/*
 * Stand-in for com.brirenex.jasperserver.dto.adhoc.datasource.ClientDataSourceField,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.dto.adhoc.datasource;

public class ClientDataSourceField {
    private String name;
    private String hierarchyName;
    private String format;
    private String type;
    private String aggregateArg;
    private String aggregateExpression;
    private String aggregateFunction;
    private String aggregateType;

    public String getName() {
        return name;
    }

    public ClientDataSourceField setName(String name) {
        this.name = name;
        return this;
    }

    public String getHierarchyName() {
        return hierarchyName;
    }

    public ClientDataSourceField setHierarchyName(String hierarchyName) {
        this.hierarchyName = hierarchyName;
        return this;
    }

    public String getFormat() {
        return format;
    }

    public ClientDataSourceField setFormat(String format) {
        this.format = format;
        return this;
    }

    public String getType() {
        return type;
    }

    public ClientDataSourceField setType(String type) {
        this.type = type;
        return this;
    }

    public String getAggregateArg() {
        return aggregateArg;
    }

    public ClientDataSourceField setAggregateArg(String aggregateArg) {
        this.aggregateArg = aggregateArg;
        return this;
    }

    public String getAggregateExpression() {
        return aggregateExpression;
    }

    public ClientDataSourceField setAggregateExpression(String aggregateExpression) {
        this.aggregateExpression = aggregateExpression;
        return this;
    }

    public String getAggregateFunction() {
        return aggregateFunction;
    }

    public ClientDataSourceField setAggregateFunction(String aggregateFunction) {
        this.aggregateFunction = aggregateFunction;
        return this;
    }

    public String getAggregateType() {
        return aggregateType;
    }

    public ClientDataSourceField setAggregateType(String aggregateType) {
        this.aggregateType = aggregateType;
        return this;
    }
}
