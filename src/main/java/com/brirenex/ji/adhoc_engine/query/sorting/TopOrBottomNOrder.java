package com.brirenex.ji.adhoc_engine.query.sorting;

import com.brirenex.ji.adhoc_engine.query.group.axis.GroupAxisName;

import java.util.List;

/**
 * Order that represents Top/Bottom n group members from the specified Measure/Level of the specified Axis
 * Whether to create "Other" bucket or not
 */
public class TopOrBottomNOrder extends SortByMeasureOrder {
    /**
     * Whether to create "Other" bucket for groups that were out of limit
     * If true, then all other values should be grouped into "Other" bucket
     */
    private boolean createOtherBucket;
    /**
     * Max number of top or bottom n members on the axis
     */
    private int limit;
    /**
     * Whether to apply this limit for all levels on the specified axis.
     */
    private boolean limitAllLevels;

    /**
     * Defaults are no Other bucket, a limit of 0 and limitAllLevels false.
     */
    public boolean isCreateOtherBucket() {
        return createOtherBucket;
    }

    public TopOrBottomNOrder setCreateOtherBucket(boolean createOtherBucket) {
        this.createOtherBucket = createOtherBucket;
        return this;
    }

    public int getLimit() {
        return limit;
    }

    /**
     * There is no range check, so zero and negative values are stored as given.
     */
    public TopOrBottomNOrder setLimit(int limit) {
        this.limit = limit;
        return this;
    }

    public boolean isLimitAllLevels() {
        return limitAllLevels;
    }

    public TopOrBottomNOrder setLimitAllLevels(boolean limitAllLevels) {
        this.limitAllLevels = limitAllLevels;
        return this;
    }

    @Override
    public TopOrBottomNOrder setAscending(boolean ascending) {
        // The cast holds because every setter up the chain returns this.
        return (TopOrBottomNOrder) super.setAscending(ascending);
    }

    @Override
    public TopOrBottomNOrder setAxisName(GroupAxisName axisName) {
        return (TopOrBottomNOrder) super.setAxisName(axisName);
    }

    /**
     * Only the List overload is narrowed. setPathElements(String) still returns
     * SortByMeasureOrder, though it is the same object.
     */
    @Override
    public TopOrBottomNOrder setPathElements(List<String> pathElements) {
        return (TopOrBottomNOrder) super.setPathElements(pathElements);
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("TopOrBottomNOrder{");
        sb.append("axisName=").append(getAxisName());
        sb.append(", isAscending=").append(isAscending());
        sb.append("pathElements=").append(getPathElements());
        sb.append("createOtherBucket=").append(createOtherBucket);
        sb.append(", limit=").append(limit);
        sb.append(", limitAllLevels=").append(limitAllLevels);
        sb.append('}');
        return sb.toString();
    }
}
