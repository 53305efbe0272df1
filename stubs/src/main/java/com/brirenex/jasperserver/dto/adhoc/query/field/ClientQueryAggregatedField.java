/*
 * Stand-in for com.brirenex.jasperserver.dto.adhoc.query.field.ClientQueryAggregatedField,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.dto.adhoc.query.field;

import com.brirenex.jasperserver.dto.adhoc.datasource.ClientDataSourceField;
import com.brirenex.jasperserver.dto.adhoc.query.ClientField;
import com.brirenex.jasperserver.dto.adhoc.query.ClientFieldReference;
import com.brirenex.jasperserver.dto.adhoc.query.ClientIdentifiable;
import com.brirenex.jasperserver.dto.adhoc.query.el.ClientExpressionContainer;

public class ClientQueryAggregatedField implements ClientField, ClientIdentifiable<String>, ClientFieldReference {
    private String id;
    private String fieldReference;
    private String aggregateFunction;
    private String aggregateFirstLevelFunction;
    private String aggregateExpression;
    private String aggregateArg;
    private String aggregateType;
    private String secondAggregateField;
    private ClientExpressionContainer expressionContainer;
    private ClientDataSourceField dataSourceField;

    @Override
    public String getId() {
        return id;
    }

    public ClientQueryAggregatedField setId(String id) {
        this.id = id;
        return this;
    }

    @Override
    public String getFieldReference() {
        return fieldReference;
    }

    public ClientQueryAggregatedField setFieldReference(String fieldReference) {
        this.fieldReference = fieldReference;
        return this;
    }

    public String getAggregateFunction() {
        return aggregateFunction;
    }

    public ClientQueryAggregatedField setAggregateFunction(String aggregateFunction) {
        this.aggregateFunction = aggregateFunction;
        return this;
    }

    public String getAggregateFirstLevelFunction() {
        return aggregateFirstLevelFunction;
    }

    public ClientQueryAggregatedField setAggregateFirstLevelFunction(String aggregateFirstLevelFunction) {
        this.aggregateFirstLevelFunction = aggregateFirstLevelFunction;
        return this;
    }

    public String getAggregateExpression() {
        return aggregateExpression;
    }

    public ClientQueryAggregatedField setAggregateExpression(String aggregateExpression) {
        this.aggregateExpression = aggregateExpression;
        return this;
    }

    public String getAggregateArg() {
        return aggregateArg;
    }

    public ClientQueryAggregatedField setAggregateArg(String aggregateArg) {
        this.aggregateArg = aggregateArg;
        return this;
    }

    public String getAggregateType() {
        return aggregateType;
    }

    public ClientQueryAggregatedField setAggregateType(String aggregateType) {
        this.aggregateType = aggregateType;
        return this;
    }

    public String getSecondAggregateField() {
        return secondAggregateField;
    }

    public ClientQueryAggregatedField setSecondAggregateField(String secondAggregateField) {
        this.secondAggregateField = secondAggregateField;
        return this;
    }

    public ClientExpressionContainer getExpressionContainer() {
        return expressionContainer;
    }

    public ClientQueryAggregatedField setExpressionContainer(ClientExpressionContainer expressionContainer) {
        this.expressionContainer = expressionContainer;
        return this;
    }

    public ClientDataSourceField getDataSourceField() {
        return dataSourceField;
    }

    public ClientQueryAggregatedField setDataSourceField(ClientDataSourceField dataSourceField) {
        this.dataSourceField = dataSourceField;
        return this;
    }

    @Override
    public String getName() {
        return fieldReference;
    }

    @Override
    public String toString() {
        return "ClientQueryAggregatedField{id='" + id + "', fieldReference='" + fieldReference + "'}";
    }
}
