package com.brirenex.ji.adhoc.jr;

import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRField;

/**
 * This class wraps a <code>JRDataSource</code> with a <code>JRDataSource</code>
 * that will return <code>true</code> on the next() call for the very first time
 * regardless what the original <code>JRDataSource</code> result of next() was for the
 * same moment in time.
 *
 */
public class FirstConsumedDataSourceWrapper implements JRDataSource {

    private final JRDataSource dataSource;
    /**
     * True until the first next() call. That call answers true without advancing the wrapped
     * source, so field values come from whatever row the wrapped source is already on.
     */
    private boolean first;

    public FirstConsumedDataSourceWrapper(JRDataSource dataSource) {
        this.dataSource = dataSource;

        first = true;
    }

    public boolean next() throws JRException {
        if (first) {
            first = false;
            return true;
        } else {
            // After the first call, every call is passed to the wrapped source.
            return dataSource.next();
        }
    }

    public Object getFieldValue(JRField field) throws JRException {
        return dataSource.getFieldValue(field);
    }

}
