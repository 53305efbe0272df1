/*
 * Holds the columns and the row limit that data sets share, offers lookups over the columns, and
 * provides static helpers for ordering cell values. Every column added, whether through
 * setColumnInfoList or either addColumnInfo, is linked back to this data set. hasRows asks
 * getIterator for a new iterator on each call and closes it before returning.
 */
package com.brirenex.commons.datarator;

import com.brirenex.commons.dataset.DataSet;
import com.brirenex.commons.dataset.DataSetException;
import com.brirenex.commons.dataset.DataSetIterator;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * Keeps the column list and the row limit of a data set; subclasses supply the rows through
 * getIterator().
 */
public abstract class AbstractDataSet implements DataSet, Serializable {

    private List<ColumnInfo> columnInfoList = new ArrayList<ColumnInfo>();

    private int maxRows = Integer.MAX_VALUE;

    public abstract DataSetIterator getIterator() throws DataSetException;

    public List<ColumnInfo> getColumnInfoList() {
        return columnInfoList;
    }

    public void setColumnInfoList(List<ColumnInfo> columnInfoList) {
        // Builds a new list instead of refilling the old one, and goes through addColumnInfo so
        // each column is linked back to this data set; null leaves no columns.
        this.columnInfoList = new ArrayList<ColumnInfo>();
        if (columnInfoList != null) {
            for (ColumnInfo ci : columnInfoList) {
                addColumnInfo(ci);
            }
        }
    }

    public void addColumnInfo(ColumnInfo info) {
        // A null info throws here, before anything is added to the list.
        info.setDataSet(this);
        columnInfoList.add(info);
    }

    public ColumnInfo addColumnInfo(String name, String type) {
        ColumnInfo info = new ColumnInfo(name, type);
        addColumnInfo(info);
        return info;
    }

    public ColumnInfo getColumnInfo(String name) {
        // Matches the exact, case-sensitive name and returns the first match, so among columns
        // with duplicate names only the first is ever found.
        if (name == null) return null;
        for (ColumnInfo ci : columnInfoList) {
            if (name.equals(ci.getName())) return ci;
        }
        return null;
    }

    public ColumnInfo getColumnInfo(int index) {
        return columnInfoList.get(index);
    }

    public int getColumnIndex(String name) {
        for (int i = 0; i < columnInfoList.size(); i++) {
            // Unlike getColumnInfo, this throws when a stored column has a null name; it returns
            // -1 when no column matches.
            if (columnInfoList.get(i).getName().equals(name)) return i;
        }
        return -1;
    }

    public int getColumnCount() {
        return columnInfoList.size();
    }

    public List<String> getColumnNames() {
        List<String> names = new ArrayList<String>();
        for (ColumnInfo ci : columnInfoList) {
            names.add(ci.getName());
        }
        return names;
    }

    public boolean hasColumn(String name) {
        return getColumnInfo(name) != null;
    }

    public boolean hasRows() throws DataSetException {
        DataSetIterator i = getIterator();
        try {
            // Reads only the first row; a null iterator counts as no rows, and the finally block
            // closes the iterator even when next() throws.
            return i != null && i.next();
        } finally {
            if (i != null) i.close();
        }
    }

    public boolean isEmpty() throws DataSetException {
        return !hasRows();
    }

    public int getMaxRows() {
        return maxRows;
    }

    public void setMaxRows(int maxRows) {
        this.maxRows = maxRows;
    }

    public static boolean equalsWithNull(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }

    /**
     * Compares comparable values with nulls before everything else.
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
    public static Comparator getNullsFirstComparator() {
        return new Comparator() {
            public int compare(Object o1, Object o2) {
                return compareValues(o1, o2);
            }
        };
    }

    /**
     * Nulls first; comparable values by their order; others by their text.
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
    public static int compareValues(Object o1, Object o2) {
        if (o1 == o2) return 0;
        if (o1 == null) return -1;
        if (o2 == null) return 1;
        // Numbers of different classes are compared by their double values, so Integer 2 against
        // Long 3 gives -1; longs too large for a double lose precision.
        if (o1 instanceof Number && o2 instanceof Number && o1.getClass() != o2.getClass()) {
            return Double.compare(((Number) o1).doubleValue(), ((Number) o2).doubleValue());
        }
        // compareTo is used only when o2 is an instance of o1's class; a String against a Date,
        // for example, falls through to comparing their toString text.
        if (o1 instanceof Comparable && o1.getClass().isInstance(o2)) {
            return ((Comparable) o1).compareTo(o2);
        }
        return o1.toString().compareTo(o2.toString());
    }
}
