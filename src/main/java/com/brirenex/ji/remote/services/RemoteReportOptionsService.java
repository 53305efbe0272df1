/*
 * Declares saved report options operations keyed by report URI: listing the option summaries of a
 * report, and creating, updating or deleting one set of options by its id. Parameters arrive as a
 * map from parameter name to an array of values, so one name can carry several values; creation
 * also takes an overwrite flag and returns the summary of the stored options.
 */
package com.brirenex.ji.remote.services;

import com.brirenex.jasperserver.api.ErrorDescriptorException;
import com.brirenex.jasperserver.dto.reports.options.ReportOptionsSummary;
import com.brirenex.jasperserver.remote.exception.IllegalParameterValueException;
import com.brirenex.jasperserver.remote.exception.ResourceNotFoundException;

import java.util.List;
import java.util.Map;

public interface RemoteReportOptionsService {
    List<ReportOptionsSummary> getReportOptionsNamesForReport(String reportURI);

    void deleteReportOptions(String reportURI, String reportOptionsId) throws ResourceNotFoundException, IllegalParameterValueException;

    ReportOptionsSummary createReportOptions(String reportURI,
                                      String reportOptionsName,
                                      Map<String, String[]> parameters,
                                      Boolean overwrite) throws ErrorDescriptorException;

    void updateReportOptions(String reportURI,
                             String reportOptionsId,
                             Map<String, String[]> parameters) throws ResourceNotFoundException, IllegalParameterValueException;
}
