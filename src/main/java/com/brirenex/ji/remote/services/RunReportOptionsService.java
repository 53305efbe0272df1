/*
 * Defines the contract for saved report options that belong to a report unit, addressed by the
 * unit's URI and an options id. Callers can list the options, delete or update them, and create
 * new ones from a label and raw string-array input values, with a flag that controls overwriting
 * an existing entry.
 */
package com.brirenex.ji.remote.services;

import com.brirenex.jasperserver.remote.exception.IllegalParameterValueException;
import com.brirenex.jasperserver.remote.exception.RemoteException;
import com.brirenex.jasperserver.remote.exception.ResourceNotFoundException;
import com.brirenex.jasperserver.dto.reports.options.ReportOptionsSummary;

import java.util.List;
import java.util.Map;

public interface RunReportOptionsService {

	List<ReportOptionsSummary> getReportOptionsNamesForReport(String reportUnitUri);

	void deleteReportOptions(String reportUnitUri, String optionsId) throws ResourceNotFoundException, IllegalParameterValueException;

	ReportOptionsSummary createReportOptions(String reportUnitUri, String optionsLabel,
			Map<String, String[]> stringParameterMap, Boolean overwrite) throws RemoteException;

	void updateReportOptions(String reportUnitUri, String optionsId, Map<String, String[]> attributes)
			throws ResourceNotFoundException, IllegalParameterValueException;
}
