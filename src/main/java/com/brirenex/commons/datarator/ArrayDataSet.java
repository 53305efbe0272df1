/*
 * Keeps rows in memory as Object arrays over a column list built from Field definitions.
 * setBaseFieldList must come before setRowData, which sizes and converts each row against those
 * columns. getIterator walks the stored rows with a cursor capped by getMaxRows.
 */
package com.brirenex.commons.datarator;

import com.brirenex.commons.dataset.ColumnDataSet;
import com.brirenex.commons.dataset.DataSet;
import com.brirenex.commons.dataset.DataSetException;
import com.brirenex.commons.dataset.DataSetIterator;
import com.brirenex.commons.formula.Field;

import java.util.ArrayList;
import java.util.List;

/**
 * A data set over rows given as arrays (or lists) of values, one value per field; values are
 * turned into the field types by the converter.
 */
public class ArrayDataSet extends AbstractDataSet implements ColumnDataSet {

    /**
     * Turns a raw value into a value of the given Java type.
     */
    public interface DataConverter {
        Object convertValue(String toType, Object value);
    }

    private final DataColumnFactory columnFactory;
    private final DataConverter converter;
    private List<Object[]> rows = new ArrayList<Object[]>();

    public ArrayDataSet(DataColumnFactory columnFactory, DataConverter converter) {
        this.columnFactory = columnFactory;
        this.converter = converter;
    }

    public DataColumnFactory getColumnFactory() {
        return columnFactory;
    }

    public void setBaseFieldList(List<Field> fields) {
        // The column list is replaced, not appended to, so a second call discards earlier columns.
        setColumnInfoList(new ArrayList<ColumnInfo>());
        for (Field f : fields) {
            ColumnInfo ci = addColumnInfo(f.getName(), f.getType());
            ci.setDisplay(f.getDisplay());
            ci.setKind(f.getKind());
        }
    }

    /**
     * Sets the rows; each row is an array or a list of values in field order.
     */
    public void setRowData(List<?> data) {
        // Earlier rows are always dropped, and null data leaves the set empty.
        rows = new ArrayList<Object[]>();
        if (data == null) return;
        List<ColumnInfo> cols = getColumnInfoList();
        for (Object r : data) {
            // Each row must be an Object[] or a List, or the cast fails.
            Object[] raw = r instanceof Object[] ? (Object[]) r : ((List<?>) r).toArray();
            Object[] row = new Object[cols.size()];
            // A short row leaves trailing nulls and extra values are dropped; e.g. three columns
            // and raw {a, b} give {a, b, null}.
            for (int i = 0; i < row.length && i < raw.length; i++) {
                // Values are converted to their column's declared type when a converter is set,
                // else kept as they are.
                row[i] = converter == null ? raw[i] : converter.convertValue(cols.get(i).getType(), raw[i]);
            }
            rows.add(row);
        }
    }

    public int getRowCount() {
        return rows.size();
    }

    public DataSetIterator getIterator() {
        return new AbstractDataSetIterator() {
            // -1 means before the first row, so the first next() moves to row 0; rewind returns
            // here.
            private int position = -1;

            protected DataSet getDataSet() {
                return ArrayDataSet.this;
            }

            public boolean next() {
                // Stops at the smaller of the row count and getMaxRows; e.g. 10 rows with a max of
                // 5 yield rows 0 to 4.
                if (position + 1 >= Math.min(rows.size(), getMaxRows())) return false;
                position++;
                return true;
            }

            public Object getObject(String name) throws DataSetException {
                int index = getColumnIndex(name);
                // An unknown name throws rather than returning null.
                if (index < 0) throw new DataSetException("no column " + name);
                return rows.get(position)[index];
            }

            public Object getObject(int index) {
                return rows.get(position)[index];
            }

            public void rewind() {
                position = -1;
            }
        };
    }
}
