/*
 * Generic holder that exposes an underlying report data set of type DS through unwrap.
 */
package com.brirenex.ji.adhoc.report;

public interface ReportDataSetWrapper<DS> {
    public DS unwrap();
}
