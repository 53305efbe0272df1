/*
 * Turns an AdhocChartTimeSeriesNotSupported exception into a show-only UI error message built from
 * one fixed key.
 */
package com.brirenex.ji.adhoc.util;

import com.brirenex.jasperserver.api.JSShowOnlyErrorMessage;
import com.brirenex.jasperserver.war.action.UIExceptionProcessor;

public class AdhocChartTimeSeriesNotSupportedUIExceptionProcessor implements
        UIExceptionProcessor<AdhocChartTimeSeriesNotSupported> {

    public final static String EXCEPTION_KEY = "ADH_1214_ICHARTS_NO_TIME_SERIES_DATA";


    @Override
    public JSShowOnlyErrorMessage getUIException(
            AdhocChartTimeSeriesNotSupported ex) {
        // The exception argument is ignored, so each one yields this same key.
        return new JSShowOnlyErrorMessage(EXCEPTION_KEY);
    }
}
