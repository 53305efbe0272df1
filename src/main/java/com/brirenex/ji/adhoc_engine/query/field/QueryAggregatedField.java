/*
 * A query field for a measure. It wraps a field that carries data source metadata and always
 * reports isMeasure as true. Its type comes from a return type supplied later through
 * resolveReturnType, and otherwise from the data source field's aggregate type. nullToEmpty keeps
 * the id and format non-null, which equals and hashCode depend on when they compare id, field,
 * name, type and format.
 */
package com.brirenex.ji.adhoc_engine.query.field;

import com.google.common.base.MoreObjects;
import com.google.common.base.Optional;
import com.google.common.base.Strings;
import com.brirenex.ji.adhoc_engine.AppField;
import com.brirenex.ji.adhoc_engine.model.Identifiable;
import com.brirenex.ji.adhoc_engine.model.datasource.DataSourceField;

public class QueryAggregatedField<T extends AppField> extends QueryField
        implements Identifiable<String>, AppField, SourceFieldRef, DataSourceFieldRef, Formattable {
    private String format;
    private String aggregateFunctionType;
    /**
     * Absent until resolveReturnType receives a non-null value; passing null resets it to absent.
     */
    private Optional<String> resolvedReturnType = Optional.absent();

    public QueryAggregatedField() {
        // Starts with an empty id and format and with no field set.
        setId("");
        format = "";
    }

    public QueryAggregatedField(String id, T field) {
        setId(id);
        setFormat("");
        // Rejects a field that is neither a DataSourceField nor a DataSourceFieldRef, because
        // getType reads the aggregate type from data source metadata. A null field also fails this
        // check and throws.
        if (!(field instanceof DataSourceFieldRef) && !(field instanceof DataSourceField)) {
            throw new IllegalArgumentException("Can't initialize aggregate field without datasource metadata");
        }
        setField(field);
    }

    public QueryAggregatedField(T dataSourceField) {
        // A null id becomes the empty string through setId.
        this(null, dataSourceField);
    }

    /**
     * Copies the field, id, format and resolution state, so a copy of a resolved field is also
     * resolved.
     */
    public QueryAggregatedField(QueryAggregatedField<T> aggregatedField) {
        setField(aggregatedField.getField());
        setId(aggregatedField.getId());
        format = aggregatedField.format;
        resolvedReturnType = aggregatedField.resolvedReturnType;
    }

    @Override
    public void setId(String id) {
        super.setId(Strings.nullToEmpty(id));
    }

    @Override
    public String getFormat() {
        return format;
    }

    @Override
    public void setFormat(String format) {
        this.format = Strings.nullToEmpty(format);
    }

    @Override
    public String getType() {
        // Example: an unresolved field with aggregate type Integer gives Integer; after
        // resolveReturnType("Double") it gives Double; an unresolved field with no aggregate type
        // gives the empty string.
        return resolvedReturnType.or(Strings.nullToEmpty(getDataSourceField().getAggregateType()));
    }

    @Override
    public boolean isMeasure() {
        return true;
    }

    public void resolveReturnType(String returnType) {
        resolvedReturnType = Optional.fromNullable(returnType);
    }

    public boolean isResolved() {
        return resolvedReturnType.isPresent();
    }

    public String getAggregateFunctionType() {
        return "";
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Requires the exact same class, so instances of different subclasses are never equal,
        // even with equal values.
        if (o == null || getClass() != o.getClass()) return false;

        QueryAggregatedField<?> that = (QueryAggregatedField<?>) o;

        return getId().equals(that.getId())
                && getField().equals(that.getField())
                && getName().equals(that.getName())
                && getType().equals(that.getType())
                && getFormat().equals(that.getFormat());
    }

    @Override
    public int hashCode() {
        // Uses the same five values as equals with the usual 31 multiplier, so equal objects get
        // equal hashes. Because the type is part of the hash, calling resolveReturnType after the
        // field is placed in a hash set changes its hash.
        int result = getId().hashCode();
        result = 31 * result + getField().hashCode();
        result = 31 * result + getName().hashCode();
        result = 31 * result + getType().hashCode();
        result = 31 * result + getFormat().hashCode();
        return result;
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("id", getId())
                .add("name", getName())
                .add("type", getType())
                .add("measure", isMeasure())
                .add("resolved", isResolved())
                .add("field", getField())
                .add("dataSourceField", getDataSourceField())
                .add("format", getFormat())
                .toString();
    }
}
