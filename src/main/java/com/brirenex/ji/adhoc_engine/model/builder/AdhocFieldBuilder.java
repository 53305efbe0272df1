/*
 * Collects the settings of an AdhocField through chained setters, then copies them onto a new
 * field in build. The static field method starts a builder with a name and a type. Until set, kind
 * is ANY, sort status is 0, visibility is false and every string setting is null.
 */
package com.brirenex.ji.adhoc_engine.model.builder;

import com.brirenex.commons.adhoc.AdhocField;
import com.brirenex.commons.formula.Field;

/**
 * Field builder
 */
public class AdhocFieldBuilder {

    private String name;
    private String mask;
    private String type;
    private String aggregateType;
    private String aggregateFunction;
    private String aggregateArg;
    private String aggregateExpression;
    private String aggregateMask;

    private int sortStatus;
    private boolean visible;
    private Field.Kind kind = Field.Kind.ANY;

    /**
     * A null name throws IllegalArgumentException here, through setName.
     */
    public static AdhocFieldBuilder field(String name, String type) {
        AdhocFieldBuilder builder = new AdhocFieldBuilder();
        builder.setName(name);
        builder.setType(type);
        return builder;
    }

    public AdhocFieldBuilder setKind(Field.Kind kind) {
        this.kind = kind;
        return this;
    }

    public AdhocFieldBuilder setName(String name) {
        // Only this setter checks for null; a builder made with new and never given a name still
        // holds a null name when build runs.
        if (name == null) throw new IllegalArgumentException("Name cannot be null");
        this.name = name;
        return this;
    }

    public AdhocFieldBuilder setMask(String mask) {
        this.mask = mask;
        return this;
    }

    public AdhocFieldBuilder setType(String type) {
        this.type = type;
        return this;
    }

    public AdhocFieldBuilder setSortStatus(int sortStatus) {
        this.sortStatus = sortStatus;
        return this;
    }

    public AdhocFieldBuilder setVisible(boolean visible) {
        this.visible = visible;
        return this;
    }

    public AdhocFieldBuilder setAggregateType(String aggregateType) {
        this.aggregateType = aggregateType;
        return this;
    }

    public AdhocFieldBuilder setAggregateFunction(String aggregateFunction) {
        this.aggregateFunction = aggregateFunction;
        return this;
    }

    public AdhocFieldBuilder setAggregateArg(String aggregateArg) {
        this.aggregateArg = aggregateArg;
        return this;
    }

    public AdhocFieldBuilder setAggregateExpression(String aggregateExpression) {
        this.aggregateExpression = aggregateExpression;
        return this;
    }

    public AdhocFieldBuilder setAggregateMask(String aggregateMask) {
        this.aggregateMask = aggregateMask;
        return this;
    }

    /**
     * The field is created from name and type, then each other setting is passed to its setter,
     * nulls included. Each call returns a new AdhocField, so one builder can produce several
     * fields.
     */
    public AdhocField build() {
        AdhocField adhocField = new AdhocField(name, type);
        adhocField.setKind(kind);
        adhocField.setMask(mask);
        adhocField.setSortStatus(sortStatus);
        adhocField.setVisible(visible);
        adhocField.setAggregateType(aggregateType);
        adhocField.setAggregateArg(aggregateArg);
        adhocField.setAggregateFunction(aggregateFunction);
        adhocField.setAggregateMask(aggregateMask);
        adhocField.setAggregateExpression(aggregateExpression);
        return adhocField;
    }
}
