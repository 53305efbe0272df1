/*
 * Stand-in for com.brirenex.jasperserver.dto.reports.options.ReportOptionsSummaryList,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.dto.reports.options;

import java.util.List;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * List of report options summaries, as one REST entity.
 */
@XmlRootElement(name = "reportOptionsSummaryList")
public class ReportOptionsSummaryList {
    private List<ReportOptionsSummary> summaryList;

    public ReportOptionsSummaryList() {
    }

    public ReportOptionsSummaryList(List<ReportOptionsSummary> summaryList) {
        this.summaryList = summaryList;
    }

    public List<ReportOptionsSummary> getSummaryList() {
        return summaryList;
    }

    public ReportOptionsSummaryList setSummaryList(List<ReportOptionsSummary> summaryList) {
        this.summaryList = summaryList;
        return this;
    }
}
