/*
 * Field component typed "column" that adds table-column settings: aggregated and detail field
 * references, horizontal alignment, width, aggregation format and format id, and a summary flag.
 * Each value is kept in the inherited property store under a key constant below and read back by
 * casting to the expected type, so a value of another type stored under the same key fails at the
 * getter.
 */
package com.brirenex.ji.adhoc_engine.view.table;

import com.brirenex.ji.adhoc_engine.view.Component;
import com.brirenex.ji.adhoc_engine.view.field.BaseFieldComponent;

import java.util.List;

public class ColumnComponent extends BaseFieldComponent<ColumnComponent> {

    public static final String COMPONENT_TYPE = "column";

    //properties definition
    public static final String COLUMN_AGGREGATION_FIELD_REFERENCES = "aggregatedFieldReferences";
    public static final String COLUMN_DETAIL_FIELD_REFERENCE = "detailFieldReference";
    public static final String COLUMN_HORIZONTAL_ALIGN = "horizontalAlign";
    public static final String COLUMN_WIDTH = "width";
    public static final String COLUMN_AGG_FORMAT = "aggregationFormat";
    public static final String COLUMN_AGG_FORMAT_ID = "aggregationFormatId";
    public static final String COLUMN_SHOW_SUMMARY = "showSummary";

    public ColumnComponent() {
        setComponentType(COMPONENT_TYPE);
    }

    public ColumnComponent(Component original) {
        super(original);
    }

    /**
     * Unchecked cast to List<String>; because of erasure, a list holding non-String elements is
     * returned without error and fails only when an element is read as a String.
     */
    public List<String> getAggregatedFieldReferences() {
        return (List<String>) getProperty(COLUMN_AGGREGATION_FIELD_REFERENCES);
    }

    public ColumnComponent setAggregatedFieldReferences(List<String> aggregatedFieldReferences) {
        setProperty(COLUMN_AGGREGATION_FIELD_REFERENCES, aggregatedFieldReferences);
        return this;
    }

    public String getDetailFieldReference() {
        return (String) getProperty(COLUMN_DETAIL_FIELD_REFERENCE);
    }

    public ColumnComponent setDetailFieldReference(String detailFieldReference) {
        setProperty(COLUMN_DETAIL_FIELD_REFERENCE, detailFieldReference);
        return this;
    }

    public String getHorizontalAlign() {
        return (String) getProperty(COLUMN_HORIZONTAL_ALIGN);
    }

    public ColumnComponent setHorizontalAlign(String horizontalAlign) {
        setProperty(COLUMN_HORIZONTAL_ALIGN, horizontalAlign);
        return this;
    }

    /**
     * Cast to Integer, so a width stored as another number type such as Long or Double throws
     * ClassCastException here.
     */
    public Integer getWidth() {
        return (Integer) getProperty(COLUMN_WIDTH);
    }

    public ColumnComponent setWidth(Integer width) {
        setProperty(COLUMN_WIDTH, width);
        return this;
    }

    /**
     * Separate from the inherited format: getFormat reads "format", while this reads
     * "aggregationFormat".
     */
    public String getAggregationFormat() {
        return (String) getProperty(COLUMN_AGG_FORMAT);
    }

    public ColumnComponent setAggregationFormat(String aggregationFormat) {
        setProperty(COLUMN_AGG_FORMAT, aggregationFormat);
        return this;
    }

    public String getAggregationFormatId() {
        return (String) getProperty(COLUMN_AGG_FORMAT_ID);
    }

    public ColumnComponent setAggregationFormatId(String aggregationFormatId) {
        setProperty(COLUMN_AGG_FORMAT_ID, aggregationFormatId);
        return this;
    }

    /**
     * Nullable Boolean like the other flags; unboxing a null result throws NullPointerException.
     */
    public Boolean getShowSummary() {
        return (Boolean) getProperty(COLUMN_SHOW_SUMMARY);
    }

    public ColumnComponent setShowSummary(Boolean showSummary) {
        setProperty(COLUMN_SHOW_SUMMARY, showSummary);
        return this;
    }

}
