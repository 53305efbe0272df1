/*
 * Represents one set of report options in repository listings. The constructor fills the lookup
 * once from a ReportOptions object, copying its common resource fields and keeping its report's
 * target URI. Nothing here reads the options again after construction.
 */
package com.brirenex.ji.report.options.metadata;

import com.brirenex.jasperserver.api.metadata.common.domain.ResourceReference;
import com.brirenex.jasperserver.api.metadata.common.domain.client.ResourceLookupImpl;

/**
 * Repository lookup of report options: the common resource fields, and the URI of the options'
 * report.
 */
public class ReportOptionsLookupImpl extends ResourceLookupImpl implements ReportOptionsLookup {

    private String reportURI;

    public ReportOptionsLookupImpl(ReportOptions options) {
        setName(options.getName());
        setLabel(options.getLabel());
        setDescription(options.getDescription());
        setParentFolder(options.getParentFolder());
        setResourceType(options.getResourceType());
        setCreationDate(options.getCreationDate());
        setUpdateDate(options.getUpdateDate());
        setVersion(options.getVersion());
        ResourceReference report = options.getReport();
        // Options with no report reference give a null reportURI instead of failing.
        reportURI = report == null ? null : report.getTargetURI();
    }

    public String getReportURI() {
        return reportURI;
    }
}
