/*
 * Extends the base engine service for report units whose data source is itself an input controls
 * container, such as a view built on another view. Input control information, the main
 * JasperReport and the query data source are each resolved by walking that data source chain
 * recursively until it reaches a resource that is not a container. For input controls, the data
 * source's controls are gathered first, and their empty defaults are filled from a JRXML resource
 * stored in the report unit. Snapshot values are then applied, and the report's own controls are
 * merged over them. The public entry point sets the thread repository context and context class
 * loader once around the whole recursion.
 */
package com.brirenex.ji.engine;

import com.brirenex.jasperserver.api.JSExceptionWrapper;
import com.brirenex.jasperserver.api.common.domain.ExecutionContext;
import com.brirenex.jasperserver.api.common.domain.impl.ExecutionContextImpl;
import com.brirenex.jasperserver.api.engine.common.service.ReportInputControlInformation;
import com.brirenex.jasperserver.api.engine.common.service.ReportInputControlsInformation;
import com.brirenex.jasperserver.api.engine.jasperreports.service.impl.EngineServiceImpl;
import com.brirenex.jasperserver.api.engine.jasperreports.service.impl.ReportInputControlsInformationImpl;
import com.brirenex.jasperserver.api.engine.jasperreports.service.impl.ReportLoadingService;
import com.brirenex.jasperserver.api.engine.jasperreports.service.impl.RepositoryContextHandle;
import com.brirenex.jasperserver.api.engine.jasperreports.util.MessageSourceLoader;
import com.brirenex.jasperserver.api.metadata.common.domain.FileResource;
import com.brirenex.jasperserver.api.metadata.common.domain.InputControlsContainer;
import com.brirenex.jasperserver.api.metadata.common.domain.Resource;
import com.brirenex.jasperserver.api.metadata.common.domain.ResourceContainer;
import com.brirenex.jasperserver.api.metadata.common.domain.ResourceReference;
import com.brirenex.jasperserver.api.metadata.jasperreports.domain.ReportDataSource;
import com.brirenex.jasperserver.api.metadata.jasperreports.domain.ReportUnit;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JasperReport;

import org.springframework.context.MessageSource;

public class ProEngineServiceImpl extends EngineServiceImpl implements ProEngineService {
	/**
	 * Local resource name under which a report unit keeps the JRXML used to recover missing
	 * default values.
	 */
	public static final String OLD_ADHOC_JRXML_NAME = "oldAdhocJRXML"; 
    private ReportLoadingService reportLoadingService;

	@Override
	public ReportInputControlsInformation getReportInputControlsInformation(ExecutionContext context,
			InputControlsContainer icContainer, Map initialParameters) {
		// The repository context is set before the class loader and reset after it is reverted, so
		// the nested finally blocks undo both in reverse order even when extraction throws.
		RepositoryContextHandle repositoryContextHandle = setThreadRepositoryContext(context, (ResourceContainer) icContainer, icContainer.getURIString());
		try {
	        OrigContextClassLoader origContext = setContextClassLoader(context, (ResourceContainer) icContainer, false, repositoryContextHandle);
	        try {
	        	return getReportInputControlsInformationInternal(context, icContainer, initialParameters);
	        } finally {
	            revert(origContext);
	        }
		} finally {
			resetThreadRepositoryContext(repositoryContextHandle);
		}			
	}

	/**
	 * Recurses through the data source chain without setting the contexts again, which the public
	 * overload has already done.
	 */
	private ReportInputControlsInformation getReportInputControlsInformationInternal(ExecutionContext context, InputControlsContainer icContainer, Map initialParameters) {
		if (icContainer instanceof ReportUnit) {		
			Resource dataSource = getFinalResource(ExecutionContextImpl.getRuntimeExecutionContext(context), icContainer.getDataSource(), Resource.class);
			if (dataSource != null && dataSource instanceof InputControlsContainer) {
			
				ReportInputControlsInformation dataSourceInfos = getReportInputControlsInformationInternal(context, (InputControlsContainer) dataSource, initialParameters);

				// Defaults are filled in before snapshot values are applied to the same
				// information.
				fixEmptyCollectionDefaultValues((ReportUnit) icContainer, (InputControlsContainer)dataSource, dataSourceInfos);

				setSnapshotParameterValues(context, (ReportUnit) icContainer, dataSourceInfos);
	
				ReportInputControlsInformation reportInfos = super.getReportInputControlsInformation(context, icContainer, initialParameters);
	
				// The report's own controls are merged last, on top of the data source's.
				return mergeInputControlsInfo(dataSourceInfos, reportInfos);
			} else {
				return super.getReportInputControlsInformation(context, icContainer, initialParameters);
			}
		} else {
			// Containers that are not report units are handled by the extractor alone, which also
			// ends the recursion.
			return inputControlsInfoExtractor.extractInputControlsInfo(context, icContainer, initialParameters);
		}
	}
	
	/**
	 * Replaces missing or empty default values with the ones from the original ad hoc JRXML,
	 * kept in the report unit as the file resource named OLD_ADHOC_JRXML_NAME.
	 * @param reportUnit
	 * @param adhocDataView
	 * @param dataSourceInfos 
	 */
	private void fixEmptyCollectionDefaultValues(ReportUnit reportUnit, InputControlsContainer adhocDataView, ReportInputControlsInformation dataSourceInfos) {
		// Loaded only when the first control needs fixing; a null result is not kept, so each
		// later control that needs fixing tries the lookup again.
		ReportInputControlsInformation oldAdhocICInfo = null;
		for (String paramName : dataSourceInfos.getControlNames()) {
			ReportInputControlInformation icInfo = dataSourceInfos.getInputControlInformation(paramName);
			Object defaultValue = icInfo.getDefaultValue();
			boolean fixIt = false;
			// Fixed cases are null, [], [null] and [""]; a default of ["a"], ["", "b"] or a
			// non-collection value such as "" is left as it is.
			if (defaultValue == null) {
				fixIt = true;
			} else if (defaultValue instanceof Collection) {
				Collection<?> defaultList = (Collection<?>) defaultValue;
				if (defaultList.isEmpty()) {
					fixIt = true;
				} else if (defaultList.size() == 1) {
					Object value = defaultList.iterator().next();
					fixIt = value == null || value.equals("");
				}
			}
			if (fixIt) {
				if (oldAdhocICInfo == null) {
					oldAdhocICInfo = extractInputControlsInfoFromOldAdhocJRXML(reportUnit, adhocDataView);
				}
				if (oldAdhocICInfo != null) {
					ReportInputControlInformation thisICInfo = oldAdhocICInfo.getInputControlInformation(paramName);
					if (thisICInfo != null) {
						// Only controls with the same name in the old JRXML are changed, and the
						// old default may itself be null.
						icInfo.setDefaultValue(thisICInfo.getDefaultValue());
						log.warn("Nice, we found an old default value for parameter " + paramName + " in " + reportUnit.getURI() + ": " + thisICInfo.getDefaultValue());
					}
				}
			}
		}		
	}

	/**
	 * Returns null when the report unit has no local resource named OLD_ADHOC_JRXML_NAME.
	 * Otherwise it builds control information from that JRXML's parameters, the view's input
	 * controls and the report unit's message source.
	 */
	public ReportInputControlsInformation extractInputControlsInfoFromOldAdhocJRXML(ReportUnit reportUnit, InputControlsContainer adhocDataView) {
		try {
	    	final FileResource jrxmlTopicResource = reportUnit.getResourceLocal(OLD_ADHOC_JRXML_NAME);
	    	if (jrxmlTopicResource == null) {
	    		return null;
	    	}
	    	ExecutionContext context  = getRuntimeExecutionContext();
			JasperReport report = reportLoadingService.getJasperReport(context, jrxmlTopicResource, false);
			// Starts from an empty map, so no caller-supplied initial values affect the recovered
			// defaults.
			Map initialParameters = reportLoadingService.getReportParameters(context, report, new HashMap());
			
			MessageSource messages = MessageSourceLoader.loadMessageSource(context, reportUnit, repository);
	        return getReportInputControlsInformation(context, report, adhocDataView.getInputControls(), initialParameters, messages);
		} catch (JRException e) {
			// The checked JRException is rethrown unchecked, wrapped in JSExceptionWrapper.
			throw new JSExceptionWrapper(e);
		}
	}

	@Override
	public JasperReport getMainJasperReport(ExecutionContext context, InputControlsContainer container) {
		// A null container yields null rather than an exception.
		if (container == null) {
			return null;
		}
		if (container instanceof ReportUnit) {
			Resource dataSource = getFinalResource(ExecutionContextImpl.getRuntimeExecutionContext(context), container.getDataSource(), Resource.class);
			if (dataSource != null && dataSource instanceof InputControlsContainer) {
				// For a report unit on a view that is itself built on a plain data source, this
				// recurses once into the view; the view is also a report unit, so its call reaches
				// super with the view as the container.
				return getMainJasperReport(context, (InputControlsContainer) dataSource);
			} else {
				return super.getMainJasperReport(context, container);
			}
		} else {
			return inputControlsInfoExtractor.getJasperReport(context, container);
		}
	}

	@Override
	public ReportInputControlsInformation getReportInputControlsInformation(ExecutionContext context, String reportURI, Map initialParameters) {
		// Looks the URI up as a container and delegates to the overload that sets the thread
		// contexts.
		InputControlsContainer	reportUnit = (InputControlsContainer) getRepositoryResource(context, reportURI, InputControlsContainer.class);		
		return getReportInputControlsInformation(context, reportUnit, initialParameters);
	}
	
	/**
	 * Returns the other argument when one is null, and null when both are. Otherwise the second
	 * argument's entries are set after the first's, so a name present in both ends up with the
	 * second's information.
	 */
	private static ReportInputControlsInformation mergeInputControlsInfo(ReportInputControlsInformation controlsFirst, ReportInputControlsInformation controlsSecond) {
		if (controlsFirst == null) {
			return controlsSecond;
		} else if (controlsSecond == null) {
			return controlsFirst;
		}
		ReportInputControlsInformationImpl res = new ReportInputControlsInformationImpl();
		for (String icName : controlsFirst.getControlNames()) {
			res.setInputControlInformation(icName, controlsFirst.getInputControlInformation(icName));
		}
		for (String icName : controlsSecond.getControlNames()) {
			res.setInputControlInformation(icName, controlsSecond.getInputControlInformation(icName));
		}
		return res;
	}
	
	/**
	 * Falls back to the default reference when none is given, then recurses while the resolved
	 * resource is itself a container.
	 */
	protected ReportDataSource getQueryDataSource(ExecutionContext context, ResourceReference dataSourceReference, ResourceReference defaultDataSourceReference) {
		if (dataSourceReference == null) {
			dataSourceReference = defaultDataSourceReference;
		}
		
		// Each level of the chain is recorded in the audit event, including a null URI when no
		// reference exists.
		addReportUnitToAuditEvent(dataSourceReference != null ? dataSourceReference.getTargetURI() : null);
		Resource dataSource = getFinalResource(context, dataSourceReference, Resource.class);
				
		if (dataSource != null && dataSource instanceof InputControlsContainer) {
			// The default reference is passed along, so a container in the chain without its own
			// data source resolves to the default.
			return getQueryDataSource(context, ((InputControlsContainer) dataSource).getDataSource(), defaultDataSourceReference);
		} else {
			return (ReportDataSource) dataSource;
		}
	}

	/**
	 * @param reportLoadingService the reportLoadingService to set
	 */
    @javax.annotation.Resource(name = "${bean.reportLoadingService}")
	public void setReportLoadingService(ReportLoadingService reportLoadingService) {
		this.reportLoadingService = reportLoadingService;
	}

	/**
	 * @return the reportLoadingService
	 */
	public ReportLoadingService getReportLoadingService() {
		return reportLoadingService;
	}

	/**
	 * Returns false for null, for a root-level path such as "/reports" or "/", and for paths whose
	 * lowercase form starts with /public, /temp, /themes, /properties or /organizations. Matching
	 * is by prefix, so "/Publicity/x" is also false, while "/reports/sales" and "reports" without
	 * a leading slash are true.
	 */
	protected boolean isTenantLookupProof(String lookupTenantURI) {
		if (lookupTenantURI == null) {
			return false;
		}
		if (lookupTenantURI.startsWith("/") && lookupTenantURI.indexOf("/", 1) < 0) {
			return false;
		}
		return !lookupTenantURI.toLowerCase().startsWith("/public")
				&& !lookupTenantURI.toLowerCase().startsWith("/temp")
				&& !lookupTenantURI.toLowerCase().startsWith("/themes")
                && !lookupTenantURI.toLowerCase().startsWith("/properties")
                && !lookupTenantURI.toLowerCase().startsWith("/organizations");
	}

	/**
	 * Returns null for every resource.
	 */
	public String getOriginalTopicReportUnitUri(Resource reportUnit) {
		return null;
	}
	
}
