package com.brirenex.commons.datarator;

import com.brirenex.commons.dataset.DataSetException;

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

    /**
     * Whether columns can keep values of the given Java type. Streams and large-object handles
     * (readable only while their result set is open) and arrays are not kept.
     *
     * @throws DataSetException when the type cannot be loaded
     */
    public boolean supports(String javaType) throws DataSetException {
        Class type;
        try {
            type = Class.forName(javaType);
        } catch (ClassNotFoundException e) {
            throw new DataSetException("unknown type " + javaType, e);
        }
        return !(type.isArray()
                || java.io.InputStream.class.isAssignableFrom(type)
                || java.io.Reader.class.isAssignableFrom(type)
                || java.sql.Blob.class.isAssignableFrom(type)
                || java.sql.Clob.class.isAssignableFrom(type));
    }
}
