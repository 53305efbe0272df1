package com.brirenex.commons.datarator;

import java.util.ArrayList;
import java.util.List;

/**
 * Makes the in-memory columns of data sets.
 */
public class DataColumnFactory {

    /**
     * @return an empty column for values of the given Java type
     */
    public DataColumn createColumn(final String javaType) {
        final List<Object> values = new ArrayList<Object>();
        return new BaseColumnAdapter() {
            public Object get(int row) {
                return values.get(row);
            }

            public void set(int row, Object value) {
                while (values.size() <= row) values.add(null);
                values.set(row, value);
            }

            public Class getType() {
                return WorkingDataSet.typeOf(javaType);
            }

            public int size() {
                return values.size();
            }
        };
    }
}
