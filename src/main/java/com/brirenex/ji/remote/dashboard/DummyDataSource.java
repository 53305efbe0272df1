/*
 * JRDataSource that yields exactly one row whose fields are all empty strings.
 */
package com.brirenex.ji.remote.dashboard;

import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRField;

public class DummyDataSource implements JRDataSource {

    private boolean next = false;

    @Override
    public boolean next() throws JRException {
        // Flips the flag on each call, giving true then false; a third call would start over with
        // true.
        return next = !next;
    }

    @Override
    public Object getFieldValue(JRField field) throws JRException {
        return "";
    }
}
