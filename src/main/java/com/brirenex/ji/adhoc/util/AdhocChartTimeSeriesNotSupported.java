/*
 * A JSException subtype whose single constructor only forwards the given error code to
 * JSException.
 */
package com.brirenex.ji.adhoc.util;

import com.brirenex.jasperserver.api.JSException;

@SuppressWarnings("serial")
public class AdhocChartTimeSeriesNotSupported extends JSException {

    public AdhocChartTimeSeriesNotSupported(String errorCode) {
        super(errorCode);
    }

}
