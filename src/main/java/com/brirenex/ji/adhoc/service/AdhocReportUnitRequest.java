/*
 * Report unit run request that carries adhoc parameters keyed by string next to the plain
 * parameter values passed to the base request.
 */
package com.brirenex.ji.adhoc.service;

import com.brirenex.jasperserver.api.engine.jasperreports.domain.impl.ReportUnitRequest;
import com.brirenex.ji.adhoc.AdhocParameter;

import java.util.Map;

public class AdhocReportUnitRequest extends ReportUnitRequest {
	
	/**
	 * The caller's map is kept by reference, so later changes to it show through the getter.
	 */
	private Map<String, AdhocParameter> adhocParameters;
	
	
	public AdhocReportUnitRequest(String reportUnitUri, 
								Map<String, AdhocParameter> adhocParameters, 
								Map parameterValues)
	{
		super(reportUnitUri, parameterValues);
		this.adhocParameters = adhocParameters;
	}
	

	public Map<String, AdhocParameter> getAdhocParameters() {
		return adhocParameters;
	}
}
