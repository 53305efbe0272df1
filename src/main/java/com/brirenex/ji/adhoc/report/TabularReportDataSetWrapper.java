/*
 * Wraps a tabular DataSet as a ReportDataSetWrapper. unwrap returns the same reference passed to
 * the constructor, even when it is null.
 */
package com.brirenex.ji.adhoc.report;

import com.brirenex.commons.dataset.DataSet;

public class TabularReportDataSetWrapper implements ReportDataSetWrapper<DataSet> {

    private DataSet dataset;

    public TabularReportDataSetWrapper(DataSet dataset) {
        this.dataset = dataset;
    }

    @Override
    public DataSet unwrap() {
        return dataset;
    }
}
