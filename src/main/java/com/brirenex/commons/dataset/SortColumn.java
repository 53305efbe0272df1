/*
 * Holds one column name and its direction, ascending by default; GroupDefinition.getSortInfo
 * builds one from its own column and direction. Equality and hash code use both fields, and a null
 * name equals only another null name.
 */
package com.brirenex.commons.dataset;

import java.io.Serializable;

/**
 * One column of a sort order and its direction.
 */
public class SortColumn implements Serializable {

    private String columnName;
    private boolean ascending = true;

    public SortColumn() {
    }

    public SortColumn(String columnName, boolean ascending) {
        this.columnName = columnName;
        this.ascending = ascending;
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

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof SortColumn)) return false;
        SortColumn that = (SortColumn) o;
        return ascending == that.ascending
                && (columnName == null ? that.columnName == null : columnName.equals(that.columnName));
    }

    @Override
    public int hashCode() {
        // Doubles the name's hash and adds 1 for ascending, so the same column sorted each way
        // hashes differently: with name hash h, ascending gives 2h+1 and descending gives 2h.
        return (columnName == null ? 0 : columnName.hashCode()) * 2 + (ascending ? 1 : 0);
    }

    @Override
    public String toString() {
        // A null name prints as "null asc" or "null desc".
        return columnName + (ascending ? " asc" : " desc");
    }
}
