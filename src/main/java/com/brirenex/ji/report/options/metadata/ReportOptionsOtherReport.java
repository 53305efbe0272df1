package com.brirenex.ji.report.options.metadata;

import com.brirenex.jasperserver.api.JSException;

/**
 * The label is taken by the options of another report in the same folder.
 */
public class ReportOptionsOtherReport extends JSException {

    public ReportOptionsOtherReport() {
        super("report.options.exception.label.exists.another.report");
    }
}
