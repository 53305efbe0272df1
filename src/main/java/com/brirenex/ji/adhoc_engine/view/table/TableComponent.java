/*
 * Table component holding display flags: show details, totals and distinct values, and fixed
 * header, grand total and group total. Each flag is a Boolean in the inherited property store
 * under the key constants below, and the getters cast and may return null, so callers unboxing to
 * boolean must handle that case.
 */
package com.brirenex.ji.adhoc_engine.view.table;

import com.brirenex.ji.adhoc_engine.view.BaseComponent;
import com.brirenex.ji.adhoc_engine.view.Component;

public class TableComponent extends BaseComponent<TableComponent> {

    /**
     * Private, so other code cannot refer to TableComponent.COMPONENT_TYPE as it can for the other
     * components.
     */
    private static final String COMPONENT_TYPE = "table";

    //properties constants
    public static final String TABLE_SHOW_DETAILS = "showDetails";
    public static final String TABLE_SHOW_TOTALS = "showTotals";
    public static final String TABLE_SHOW_DISTINCT = "showDistinct";
    public static final String TABLE_FIXED_HEADER = "fixedHeader";
    public static final String TABLE_FIXED_GRAND_TOTAL = "fixedGrandTotal";
    public static final String TABLE_FIXED_GROUP_TOTAL = "fixedGroupTotal";

    public TableComponent() {
        setComponentType(COMPONENT_TYPE);
    }

    /**
     * Does not call setComponentType; the reported type still comes from the override below.
     */
    public TableComponent(Component component) {
        super(component);
    }

    /**
     * Returns the constant instead of the stored type, so a TableComponent built by the copy
     * constructor reports "table" whatever type the original component held.
     */
    @Override
    public String getComponentType() {
        return COMPONENT_TYPE;
    }

    public Boolean getFixedGrandTotal() {
        return (Boolean) getProperty(TABLE_FIXED_GRAND_TOTAL);
    }

    public TableComponent setFixedGrandTotal(Boolean fixedGrandTotal) {
        setProperty(TABLE_FIXED_GRAND_TOTAL, fixedGrandTotal);
        return this;
    }

    public Boolean getFixedGroupTotal() {
        return (Boolean) getProperty(TABLE_FIXED_GROUP_TOTAL);
    }

    public TableComponent setFixedGroupTotal(Boolean fixedGroupTotal) {
        setProperty(TABLE_FIXED_GROUP_TOTAL, fixedGroupTotal);
        return this;
    }

    public Boolean getFixedHeader() {
        return (Boolean) getProperty(TABLE_FIXED_HEADER);
    }

    public TableComponent setFixedHeader(Boolean fixedHeader) {
        setProperty(TABLE_FIXED_HEADER, fixedHeader);
        return this;
    }

    public Boolean getShowDetails() {
        return (Boolean) getProperty(TABLE_SHOW_DETAILS);
    }

    public TableComponent setShowDetails(Boolean showDetails) {
        setProperty(TABLE_SHOW_DETAILS, showDetails);
        return this;
    }

    public Boolean getShowTotals() {
        return (Boolean) getProperty(TABLE_SHOW_TOTALS);
    }

    public TableComponent setShowTotals(Boolean showTotals) {
        setProperty(TABLE_SHOW_TOTALS, showTotals);
        return this;
    }

    public Boolean getShowDistinct() {
        return (Boolean) getProperty(TABLE_SHOW_DISTINCT);
    }

    public TableComponent setShowDistinct(Boolean showDistinct) {
        setProperty(TABLE_SHOW_DISTINCT, showDistinct);
        return this;
    }

}
