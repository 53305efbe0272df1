package com.brirenex.commons.datarator.jr;

import com.brirenex.commons.dataset.DataSet;
import com.brirenex.commons.dataset.DataSetException;
import com.brirenex.commons.dataset.DataSetIterator;

import java.util.Map;

import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRField;
import net.sf.jasperreports.engine.JRRewindableDataSource;

/**
 * Feeds the rows of a data set to a report fill; report fields read the columns of the same name,
 * or the column the field name is mapped to.
 */
public class DataratorJRDataSource implements JRRewindableDataSource {

    private final DataSet dataSet;
    private final Map<String, String> columnNames;
    private DataSetIterator iterator;

    public DataratorJRDataSource(DataSet dataSet) {
        this(dataSet, null);
    }

    /**
     * @param columnNames the column each report field reads, by field name
     */
    public DataratorJRDataSource(DataSet dataSet, Map<String, String> columnNames) {
        this.dataSet = dataSet;
        this.columnNames = columnNames;
    }

    public DataSet getDataSet() {
        return dataSet;
    }

    private DataSetIterator iterator() throws DataSetException {
        if (iterator == null) {
            iterator = dataSet.getIterator();
        }
        return iterator;
    }

    public boolean next() throws JRException {
        try {
            return iterator().next();
        } catch (DataSetException e) {
            throw new JRException(e);
        }
    }

    public Object getFieldValue(JRField field) throws JRException {
        try {
            String column = columnNames != null && columnNames.containsKey(field.getName()) ? columnNames.get(field.getName()) : field.getName();
            return iterator().getObject(column);
        } catch (DataSetException e) {
            throw new JRException(e);
        }
    }

    public void moveFirst() throws JRException {
        if (iterator != null) {
            iterator.close();
        }
        iterator = null;
    }
}
