/*
 * Describes one field of a data source for a query, held in plain mutable fields filled by
 * constructors and setters. The id is derived: getId returns the explicit id when set and the name
 * otherwise, and equals, hashCode and toString all read it through getId. So a field whose id was
 * never set behaves the same as one whose id was set to its own name. Hashing also leaves out the
 * owning query, matching equality.
 */
package com.brirenex.ji.adhoc_engine.model.datasource;

import com.google.common.base.MoreObjects;
import com.brirenex.ji.adhoc_engine.AppField;
import com.brirenex.ji.adhoc_engine.query.AppQuery;
import com.brirenex.ji.adhoc_engine.query.field.Formattable;

import java.io.Serializable;
import java.util.Objects;

/**
 * A field of the data source as the query sees it: name, type and format, the hierarchy for
 * fields of an OLAP dimension, and how the field is aggregated. The id is the name other query
 * elements refer to it by; it is the name until set otherwise.
 */
public class DataSourceField implements AppField, Formattable, Serializable {
    /**
     * A fixed value means serialization checks this number rather than one computed from the
     * class; changing it makes instances serialized earlier unreadable.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Back-reference to the owning query. No constructor sets it, so it stays null until setQuery
     * is called.
     */
    private AppQuery query;

    /**
     * Null by default, in which case getId falls back to the name. For example, new
     * DataSourceField("sales") has id "sales"; after setId("s1") it has id "s1".
     */
    private String id;
    private String name;
    private String type;
    private String format;
    private String hierarchyName;
    private String hierarchyUniqueName;
    /**
     * Defaults to false, and no constructor sets it; only setMeasure changes it.
     */
    private boolean measure;

    /**
     * The five aggregation values stay null unless their setters are called; no constructor takes
     * them.
     */
    private String aggregateFunction;
    private String aggregateExpression;
    private String aggregateArg;
    private String aggregateFormat;
    private String aggregateType;

    public DataSourceField() {
    }

    public DataSourceField(String name) {
        this.name = name;
    }

    /**
     * Type and format stay null with this constructor.
     */
    public DataSourceField(String name, String hierarchyName) {
        this.name = name;
        this.hierarchyName = hierarchyName;
    }

    public DataSourceField(String name, String type, String format) {
        this.name = name;
        this.type = type;
        this.format = format;
    }

    /**
     * Reuses the three-argument constructor and then adds the hierarchy name. The hierarchy unique
     * name is still left null.
     */
    public DataSourceField(String name, String type, String format, String hierarchyName) {
        this(name, type, format);
        this.hierarchyName = hierarchyName;
    }

    @Override
    public AppQuery getQuery() {
        return query;
    }

    @Override
    public void setQuery(AppQuery query) {
        this.query = query;
    }

    @Override
    public String getId() {
        // When both the id and the name are null, the result is null.
        return id != null ? id : name;
    }

    @Override
    public void setId(String id) {
        // Passing null restores the fallback to the name.
        this.id = id;
    }

    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    @Override
    public String getFormat() {
        return format;
    }

    public void setFormat(String format) {
        this.format = format;
    }

    public String getHierarchyName() {
        return hierarchyName;
    }

    public void setHierarchyName(String hierarchyName) {
        this.hierarchyName = hierarchyName;
    }

    public String getHierarchyUniqueName() {
        return hierarchyUniqueName;
    }

    public void setHierarchyUniqueName(String hierarchyUniqueName) {
        this.hierarchyUniqueName = hierarchyUniqueName;
    }

    @Override
    public boolean isMeasure() {
        return measure;
    }

    public void setMeasure(boolean measure) {
        this.measure = measure;
    }

    public String getAggregateFunction() {
        return aggregateFunction;
    }

    public void setAggregateFunction(String aggregateFunction) {
        this.aggregateFunction = aggregateFunction;
    }

    public String getAggregateExpression() {
        return aggregateExpression;
    }

    public void setAggregateExpression(String aggregateExpression) {
        this.aggregateExpression = aggregateExpression;
    }

    public String getAggregateArg() {
        return aggregateArg;
    }

    public void setAggregateArg(String aggregateArg) {
        this.aggregateArg = aggregateArg;
    }

    public String getAggregateFormat() {
        return aggregateFormat;
    }

    public void setAggregateFormat(String aggregateFormat) {
        this.aggregateFormat = aggregateFormat;
    }

    /**
     * The type of the aggregated values; it may differ from the field type, as a count of a
     * string field is a number.
     */
    public String getAggregateType() {
        return aggregateType;
    }

    public void setAggregateType(String aggregateType) {
        this.aggregateType = aggregateType;
    }

    /**
     * The query a field belongs to takes no part in equality.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        DataSourceField that = (DataSourceField) o;
        // Compares getId() rather than the raw id field. For example, a field named "sales" with
        // no id equals a field named "sales" with id "sales", even though their stored id fields
        // differ.
        return measure == that.measure
                && Objects.equals(getId(), that.getId())
                && Objects.equals(name, that.name)
                && Objects.equals(type, that.type)
                && Objects.equals(format, that.format)
                && Objects.equals(hierarchyName, that.hierarchyName)
                && Objects.equals(hierarchyUniqueName, that.hierarchyUniqueName)
                && Objects.equals(aggregateFunction, that.aggregateFunction)
                && Objects.equals(aggregateExpression, that.aggregateExpression)
                && Objects.equals(aggregateArg, that.aggregateArg)
                && Objects.equals(aggregateFormat, that.aggregateFormat)
                && Objects.equals(aggregateType, that.aggregateType);
    }

    @Override
    public int hashCode() {
        // Uses getId() for the same reason as equals, so equal fields always produce the same
        // hash.
        return Objects.hash(getId(), name, type, format, hierarchyName, hierarchyUniqueName, measure,
                aggregateFunction, aggregateExpression, aggregateArg, aggregateFormat, aggregateType);
    }

    @Override
    public String toString() {
        // Prints only a subset of fields, omitting the hierarchy unique name, aggregate
        // expression, aggregate argument and aggregate format. Two unequal fields can therefore
        // print identically.
        return MoreObjects.toStringHelper(this)
                .add("id", getId())
                .add("name", name)
                .add("type", type)
                .add("format", format)
                .add("hierarchyName", hierarchyName)
                .add("measure", measure)
                .add("aggregateFunction", aggregateFunction)
                .add("aggregateType", aggregateType)
                .toString();
    }
}
