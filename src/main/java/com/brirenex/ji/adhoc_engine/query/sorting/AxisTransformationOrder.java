/*
 * Base for sort orders that act on one axis of a multi-axis query. It holds the direction, the
 * axis (columns or rows) and the owning query. Setters return this for chaining, and subclasses
 * override them only to narrow the return type.
 */
package com.brirenex.ji.adhoc_engine.query.sorting;

import com.brirenex.ji.adhoc_engine.query.AppMultiAxisQuery;
import com.brirenex.ji.adhoc_engine.query.AppQuery;
import com.brirenex.ji.adhoc_engine.query.group.axis.GroupAxisName;

/**
 * General abstraction of an order/sort based on some Axis transformation
 */
public abstract class AxisTransformationOrder implements Order {
    /**
     * flag with sort order/direction
     */
    private boolean isAscending;
    /**
     * Axis name: COLUMNS or ROWS
     */
    private GroupAxisName axisName;
    /**
     * Reference to AppMultiAxisQuery
     */
    private AppMultiAxisQuery query;

    @Override
    public boolean isAscending() {
        return isAscending;
    }

    public AxisTransformationOrder setAscending(boolean ascending) {
        isAscending = ascending;
        return this;
    }

    public GroupAxisName getAxisName() {
        return axisName;
    }

    public AxisTransformationOrder setAxisName(GroupAxisName axisName) {
        this.axisName = axisName;
        return this;
    }

    @Override
    public AppMultiAxisQuery getQuery() {
        return query;
    }

    @Override
    public void setQuery(AppQuery query) {
        // The cast throws ClassCastException for a query that is not multi-axis, so these orders
        // can only be attached to multi-axis queries.
        this.query = (AppMultiAxisQuery) query;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("AxisTransformationOrder{");
        sb.append("axisName=").append(axisName);
        sb.append(", isAscending=").append(isAscending);
        sb.append('}');
        return sb.toString();
    }
}
