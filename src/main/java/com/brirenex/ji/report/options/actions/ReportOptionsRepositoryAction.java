/*
 * Groups the ReportOptions entries of a repository listing under their parent reports.
 * collectReportOptions reads the resource list from request scope and removes every
 * ReportOptionsLookup from it. It builds a map from report URI to the options entries of reports
 * that are also in the list. For each grouped entry the security checker fills two shared instance
 * maps, which are cleared at the start of each call and copied into request scope.
 * setExpandedReportOptions just copies one request parameter into flow scope.
 */
package com.brirenex.ji.report.options.actions;

import com.brirenex.jasperserver.api.metadata.common.domain.ResourceLookup;
import com.brirenex.jasperserver.api.metadata.common.service.impl.RepositorySecurityChecker;
import com.brirenex.ji.report.options.metadata.ReportOptionsLookup;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;

import org.springframework.webflow.action.MultiAction;
import org.springframework.webflow.execution.Event;
import org.springframework.webflow.execution.RequestContext;

public class ReportOptionsRepositoryAction extends MultiAction {
	/**
	 * Event id returned by collectReportOptions whether or not any grouping took place.
	 */
	protected final static String RESULT_COLLECTED = "collected";
	private String attributeResourceList;
	private String parameterExpandedReportOptions;
	private String attributeExpandedReportOptions;
	private String reportOptionsMapAttributeName;
	private RepositorySecurityChecker repositoryServiceSecurityChecker;

	public Event setExpandedReportOptions(RequestContext context) {
		String expandedReportOptions = context.getRequestParameters().get(
		        getParameterExpandedReportOptions());
		// Copies the request parameter into flow scope so that it outlives the current request.
		context.getFlowScope().put(getAttributeExpandedReportOptions(), expandedReportOptions);
		return success();
	}

	/**
	 * Shared by every call on this instance and refilled on each collection, so reads and writes
	 * happen under the instance lock.
	 */
	private Map removableReportOptions = new HashMap();
	private Map editableReportOptions = new HashMap();
	/**
	 * Matched exactly against ResourceLookup.getResourceType; only these two types count as parent
	 * reports.
	 */
	protected final static String REPORT_UNIT_TYPE = "com.brirenex.jasperserver.api.metadata.jasperreports.domain.ReportUnit";
	protected final static String ADHOC_REPORT_UNIT_TYPE = "com.brirenex.ji.adhoc.AdhocReportUnit";
	protected final static String REPORT_OPTIONS_TYPE = "com.brirenex.ji.report.options.metadata.ReportOptions";

	public Event collectReportOptions(RequestContext context) {
		List resources = context.getRequestScope().get(getAttributeResourceList(),
		        List.class);
		// A null list, an empty one or a one-entry list is left untouched, and no map attributes
		// are set, although "collected" is still returned.
		if (resources != null && resources.size() > 1) {
			// Clearing, filling and copying the shared maps happen under one lock, so one call
			// cannot mix its entries with another's.
			synchronized (this) {
			Map reportOptionsMap = collectReportOptions(resources);
			context.getRequestScope().put(getReportOptionsMapAttributeName(), reportOptionsMap);
			
			// Copies put a snapshot into the request that the next call's clear() does not empty.
			context.getRequestScope().put("removableReportOptions", new HashMap(removableReportOptions));
			context.getRequestScope().put("editableReportOptions", new HashMap(editableReportOptions));
			}
		}
		return result(RESULT_COLLECTED);
	}

	@SuppressWarnings("unchecked")
    protected Map collectReportOptions(List resources) {
		// Clearing first keeps entries from a previous listing out of this one.
		removableReportOptions.clear();
		editableReportOptions.clear();
		
		// find report, adhoc-report-unit
		Set reportUnits = new HashSet();
		// The first pass gathers all report URIs before any options are matched, because options
		// may come before their report in the list.
		for (ListIterator it = resources.listIterator(); it.hasNext();) {
			Object element = it.next();
			if (element instanceof ResourceLookup) {
				ResourceLookup resource = (ResourceLookup) element;
				String type = resource.getResourceType();
				if (type.equals(REPORT_UNIT_TYPE) || type.equals(ADHOC_REPORT_UNIT_TYPE)) {
					reportUnits.add(resource.getURIString());
				}
			}
		}

		// remove report options from the list, collecting those that belong
		// to report units or adhoc-report-units
		Map reportOptionsMap = new HashMap();
		for (ListIterator it = resources.listIterator(); it.hasNext();) {
			Object element = it.next();
			if (element instanceof ReportOptionsLookup) {
				ReportOptionsLookup options = (ReportOptionsLookup) element;
				String reportURI = options.getReportURI();
				// Example: the list [report /r/a, options of /r/a, options of /r/b] yields the map
				// {/r/a: [options of /r/a]}, and the list keeps only the report.
				if (reportUnits.contains(reportURI)) {
					List optionsList = (List) reportOptionsMap.get(reportURI);
					if (optionsList == null) {
						optionsList = new ArrayList();
						reportOptionsMap.put(reportURI, optionsList);
					}
					optionsList.add(options);

					// Only grouped options are passed to the checker, which decides what goes into
					// the removable and editable maps.
					repositoryServiceSecurityChecker.filterResource(options, removableReportOptions, editableReportOptions);
				}
				// The remove sits outside the report check, so options whose report is not listed
				// are also dropped from the caller's list; the list must support removal.
				it.remove();
			}
		}
		return reportOptionsMap;
	}

	public String getAttributeExpandedReportOptions() {
		return attributeExpandedReportOptions;
	}

	public void setAttributeExpandedReportOptions(String attributeExpandedReportOptions) {
		this.attributeExpandedReportOptions = attributeExpandedReportOptions;
	}

	public String getParameterExpandedReportOptions() {
		return parameterExpandedReportOptions;
	}

	public void setParameterExpandedReportOptions(String parameterExpandedReportOptions) {
		this.parameterExpandedReportOptions = parameterExpandedReportOptions;
	}

	public String getReportOptionsMapAttributeName() {
		return reportOptionsMapAttributeName;
	}

	public void setReportOptionsMapAttributeName(String reportOptionsMapAttributeName) {
		this.reportOptionsMapAttributeName = reportOptionsMapAttributeName;
	}

	public String getAttributeResourceList() {
		return attributeResourceList;
	}

	public void setAttributeResourceList(String attributeResourceList) {
		this.attributeResourceList = attributeResourceList;
	}

	public RepositorySecurityChecker getRepositoryServiceSecurityChecker() {
		return repositoryServiceSecurityChecker;
	}

	public void setRepositoryServiceSecurityChecker(
			RepositorySecurityChecker repositoryServiceSecurityChecker) {
		this.repositoryServiceSecurityChecker = repositoryServiceSecurityChecker;
	}


}
