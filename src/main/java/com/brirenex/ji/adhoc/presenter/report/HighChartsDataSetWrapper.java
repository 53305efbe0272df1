/*
 * Holds a chart's serialized state and query data as two string entries in one map, which unwrap
 * hands out directly, so the setters and callers of unwrap share the same map.
 */
package com.brirenex.ji.adhoc.presenter.report;

import com.brirenex.ji.adhoc.report.ReportDataSetWrapper;

import java.util.HashMap;
import java.util.Map;

public class HighChartsDataSetWrapper implements ReportDataSetWrapper<Map<String, String>> {
    private Map<String, String> dataset;

    public HighChartsDataSetWrapper() {
        // A capacity of two fits the two keys the setters write.
        dataset = new HashMap<String, String>(2);
    }

    @Override
    public Map<String, String> unwrap() {
        return this.dataset;
    }

    /**
     * True once either setter has run, even with a null value, since HashMap keeps the key.
     */
    public boolean hasData() {
        return !this.dataset.isEmpty();
    }

    public String getChartState() {
        return this.dataset.get("_JRS_ADHOC_CHART_STATE");
    }

    public void setChartState(String chartState) {
        this.dataset.put("_JRS_ADHOC_CHART_STATE", chartState);
    }

    public String getQueryData() {
        return this.dataset.get("_JRS_ADHOC_QUERY_DATA");
    }

    public void setQueryData(String queryData) {
        this.dataset.put("_JRS_ADHOC_QUERY_DATA", queryData);
    }
}
