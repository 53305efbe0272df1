/*
 * Declares operations on named report option sets identified by a report path: listing their
 * summaries, creating one from a map of parameter names to value arrays, updating one, and
 * deleting one by name.
 */
package com.brirenex.ji.remote.services;

import com.brirenex.jasperserver.remote.exception.RemoteException;
import com.brirenex.jasperserver.remote.exception.ResourceNotFoundException;
import com.brirenex.ji.remote.services.impl.dto.ReportOptionsSummary;

import java.util.List;
import java.util.Map;

public interface RunReportOptionsService {

    public List<ReportOptionsSummary> getReportOptionsNamesForReport(String reportPath);

    public void deleteReportOptions(String reportPath, String reportOptionsName) throws ResourceNotFoundException;

    /**
     * The overwrite flag is a boxed Boolean, so callers can pass null.
     */
    public ReportOptionsSummary createReportOptions(String reportPath, String optionsName, Map<String, String[]> params, Boolean overwrite) throws RemoteException;

    void updateReportOptions(String reportPath, String reportOptionsName, Map<String, String[]> params) throws ResourceNotFoundException;
}
