package com.brirenex.ji.report.options.metadata;

import com.brirenex.jasperserver.api.metadata.common.domain.ResourceLookup;

/**
 * Repository lookup of report options, which also names the options' report.
 */
public interface ReportOptionsLookup extends ResourceLookup {

    String getReportURI();
}
