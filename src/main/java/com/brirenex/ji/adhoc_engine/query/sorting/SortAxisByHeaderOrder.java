/*
 * Orders an axis by the header values of one of its levels. The annotation ties it to the
 * validator that requires this level to exist on the query's columns or rows axis. The level
 * doubles as the sort field, and its id is the reference id, so a rename changes the level object
 * in place.
 */
package com.brirenex.ji.adhoc_engine.query.sorting;

import com.brirenex.ji.adhoc_engine.AppField;
import com.brirenex.ji.adhoc_engine.query.field.QueryLevel;
import com.brirenex.ji.adhoc_engine.query.group.axis.GroupAxisName;
import com.brirenex.ji.adhoc_engine.query.group.constraints.CheckMultiAxesOrderBy;

/**
 * Order that represents Order by values from the specified level of the axis
 */
@CheckMultiAxesOrderBy
public class SortAxisByHeaderOrder extends AxisTransformationOrder {
    /**
     * Reference to the level on the axis whose values are ordered
     */
    private QueryLevel level;

    public QueryLevel getLevel() {
        return level;
    }

    public SortAxisByHeaderOrder setLevel(QueryLevel level) {
        this.level = level;
        return this;
    }

    @Override
    public AppField getField() {
        return level;
    }

    @Override
    public void setReferenceId(String newRefName) {
        QueryLevel level = getLevel();
        if (level != null) level.setId(newRefName);
    }

    @Override
    public String getReferenceId() {
        // The reference id is read through getField, so a subclass that overrides getField changes
        // which id is reported.
        AppField field = getField();
        if (field != null) return field.getId();
        return null;
    }

    @Override
    public SortAxisByHeaderOrder setAscending(boolean ascending) {
        // These overrides only narrow the return type, so chained setter calls keep this subtype.
        return (SortAxisByHeaderOrder) super.setAscending(ascending);
    }

    @Override
    public SortAxisByHeaderOrder setAxisName(GroupAxisName axisName) {
        return (SortAxisByHeaderOrder) super.setAxisName(axisName);
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("SortAxisByHeaderOrder{");
        sb.append("axisName=").append(getAxisName());
        sb.append(", isAscending=").append(isAscending());
        sb.append("level=").append(level);
        sb.append('}');
        return sb.toString();
    }
}
