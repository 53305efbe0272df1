/*
 * Presents the report options saved for a resource URI as that resource's children in search,
 * delegating the existence check and the listing to the injected report options service.
 */
package com.brirenex.ji.search.service.impl;

import com.brirenex.jasperserver.api.metadata.common.domain.ResourceLookup;
import com.brirenex.jasperserver.search.service.ChildrenLoaderService;
import com.brirenex.ji.report.options.metadata.ReportOptionsLookup;
import com.brirenex.ji.report.options.metadata.ReportOptionsService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class ReportOptionLoaderService implements ChildrenLoaderService {

    private ReportOptionsService reportOptionsService;

    @Override
    public boolean hasChildren(String uri) {
        // The service is asked directly whether options exist, without loading the list; both
        // calls pass null as the first argument.
        return reportOptionsService.hasReportOptions(null, uri);
    }

    @Override
    public List<ResourceLookup> getChildren(String uri) {
        ReportOptionsLookup[] reportOptionsLookups = reportOptionsService.getReportOptionsList(null, uri);
        // A null array from the service yields an empty list rather than null, so callers can
        // iterate without a check.
        if (reportOptionsLookups != null) {
            // The lookups are copied into a new list sized to the array, so the result does not
            // share the array.
            List<ResourceLookup> resourceLookups = new ArrayList<ResourceLookup>(reportOptionsLookups.length);
            resourceLookups.addAll(Arrays.asList(reportOptionsLookups));
            return resourceLookups;
        }  else {
            // This empty list is immutable, unlike the ArrayList returned in the other branch.
            return Collections.emptyList();
        }
    }

    /**
     * Must be set before either lookup method is called, or they throw NullPointerException.
     */
    public void setReportOptionsService(ReportOptionsService reportOptionsService) {
        this.reportOptionsService = reportOptionsService;
    }
}
