package com.brirenex.ji.adhoc_engine.query.sorting;

import com.brirenex.commons.dimengine.TreePath;
import com.brirenex.ji.adhoc_engine.AppField;
import com.brirenex.ji.adhoc_engine.query.AppMultiAxisQuery;
import com.brirenex.ji.adhoc_engine.query.field.QueryLevel;
import com.brirenex.ji.adhoc_engine.query.group.axis.GroupAxisName;
import com.brirenex.ji.adhoc_engine.query.group.axis.LevelAxis;

import java.util.List;

/**
 * Order that represents Order by measure value from specified Axis
 */
public class SortByMeasureOrder extends AxisTransformationOrder {
    /**
     * Reference to the measure value, that order should be performed for.
     */
    private List<String> pathElements;
    /**
     * Field/measure/Aggregate to perform sorting for this field.
     * Provided as a result of transformation from {@link #pathElements}
     */
    private AppField aggregationField;
    /**
     * Position of aggregation field within a list of path elements
     */
    private Integer aggregationsLevelPosition;

    /**
     * Calculated aggregate Field based on pathElements performed as result of {@link SortByMeasureOrder#getField()}
     *
     * @return aggregate field
     */
    @Override
    public AppField getField() {
        // Needs the query to be set. A found field is cached. A null result is not cached, so the
        // lookup repeats on each call.
        if (aggregationField == null) {
            AppMultiAxisQuery query = getQuery();
            // find aggregation level
            QueryLevel aggregationsLevel = query.getAggregationsLevel();
            // No aggregations level in the query means there is no measure to sort by.
            if (aggregationsLevel == null) return null;
            // find actual axis
            LevelAxis levelAxis = query.findAxisByLevel(aggregationsLevel);
            // find position
            aggregationsLevelPosition = levelAxis.getItemPosition(aggregationsLevel);
            // The aggregations level was not found on its axis.
            if (aggregationsLevelPosition == null) return null;
            // get actual value
            if (pathElements.size() > aggregationsLevelPosition) {
                String aggregationFieldName = pathElements.get(aggregationsLevelPosition);
                aggregationField = query.findField(aggregationFieldName);
            }

        }
        return aggregationField;
    }

    /**
     * Replace the aggregation element of {@link #pathElements} with provided alias name
     *
     * @param newRefName alias name
     */
    @Override
    public void setReferenceId(String newRefName) {
        // The position is known only after getField has run, and before that this does nothing.
        // The list is changed in place, and any cached aggregationField is kept.
        if (aggregationsLevelPosition != null) {
            pathElements.set(aggregationsLevelPosition.intValue(), newRefName);
        }
    }

    /**
     * @return reference name of Field based on path defined in pathElements list
     */
    @Override
    public String getReferenceId() {
        // Called for its side effect of computing aggregationsLevelPosition.
        getField();
        if (aggregationsLevelPosition != null && pathElements.size() > aggregationsLevelPosition) {
            // Returns null when the path is shorter than the recorded position.
            return pathElements.get(aggregationsLevelPosition);
        } else {
            return null;
        }
    }

    public List<String> getPathElements() {
        return pathElements;
    }

    public SortByMeasureOrder setPathElements(List<String> pathElements) {
        this.pathElements = pathElements;
        return this;
    }

    public SortByMeasureOrder setPathElements(String paths) {
        // A null path keeps the current list.
        if (paths == null) return this;
        List<String> pathList = TreePath.parsePath(paths);
        return setPathElements(pathList);
    }

    @Override
    public SortByMeasureOrder setAscending(boolean ascending) {
        return (SortByMeasureOrder) super.setAscending(ascending);
    }

    @Override
    public SortByMeasureOrder setAxisName(GroupAxisName axisName) {
        return (SortByMeasureOrder) super.setAxisName(axisName);
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("SortByMeasureOrder{");
        sb.append("axisName=").append(getAxisName());
        sb.append(", isAscending=").append(isAscending());
        sb.append("pathElements=").append(pathElements);
        sb.append('}');
        return sb.toString();
    }
}
