package com.brirenex.commons.dataset;

import java.io.Serializable;

/**
 * Grouping of a data set by one column (or by an expression over it), with the order of the
 * group members and where the group shows (rows, columns, chart).
 */
public class GroupDefinition implements Serializable {

    public enum GroupOrientation {
        NONE,
        ROW_GROUP,
        COLUMN_GROUP,
        CHART_GROUP
    }

    private transient DataSet dataSet;
    private String columnName;
    private boolean ascending = true;
    private GroupOrientation groupOrientation = GroupOrientation.NONE;
    private String groupByExpression;
    private int maxMembers = Integer.MAX_VALUE;

    public GroupDefinition() {
    }

    public GroupDefinition(DataSet dataSet, String columnName, boolean ascending) {
        this(dataSet, columnName, ascending, GroupOrientation.NONE);
    }

    public GroupDefinition(DataSet dataSet, String columnName, boolean ascending, GroupOrientation groupOrientation) {
        this.dataSet = dataSet;
        this.columnName = columnName;
        this.ascending = ascending;
        this.groupOrientation = groupOrientation;
    }

    public DataSet getDataSet() {
        return dataSet;
    }

    public void setDataSet(DataSet dataSet) {
        this.dataSet = dataSet;
    }

    public String getColumnName() {
        return columnName;
    }

    public void setColumnName(String columnName) {
        this.columnName = columnName;
    }

    public boolean isAscending() {
        return ascending;
    }

    public void setAscending(boolean ascending) {
        this.ascending = ascending;
    }

    public GroupOrientation getGroupOrientation() {
        return groupOrientation;
    }

    public void setGroupOrientation(GroupOrientation groupOrientation) {
        this.groupOrientation = groupOrientation;
    }

    /**
     * @return the expression the members are computed by, or null to group by the column value
     */
    public String getGroupByExpression() {
        return groupByExpression;
    }

    public void setGroupByExpression(String groupByExpression) {
        this.groupByExpression = groupByExpression;
    }

    public int getMaxMembers() {
        return maxMembers;
    }

    public void setMaxMembers(int maxMembers) {
        this.maxMembers = maxMembers;
    }

    /**
     * @return the sort order the group imposes on its column
     */
    public SortColumn getSortInfo() {
        return new SortColumn(columnName, ascending);
    }

    @Override
    public String toString() {
        return "group " + columnName + (ascending ? " asc" : " desc") + " " + groupOrientation;
    }
}
