/*
 * Builds report units from a data view stored in the repository and works out where such reports
 * are saved. Both public generate methods turn the caller's context into a runtime context, load
 * the data view named by the details' source URI, fill its unified state with field metadata and
 * resolved parameters, and then pass it to the engine. The local variant also saves the data view
 * after the report is built. reportExists and generateReportUri share one URI rule: a folder, then
 * "/", then the name or a resource name made from the label.
 */
package com.brirenex.ji.adhoc.service;

import com.brirenex.commons.adhoc.AdhocMetadata;
import com.brirenex.jasperserver.api.common.domain.ExecutionContext;
import com.brirenex.jasperserver.api.common.domain.impl.ExecutionContextImpl;
import com.brirenex.jasperserver.api.common.util.TimeZoneContextHolder;
import com.brirenex.jasperserver.api.engine.jasperreports.service.impl.ReportLoadingService;
import com.brirenex.jasperserver.api.metadata.common.service.RepositoryService;
import com.brirenex.jasperserver.api.metadata.jasperreports.domain.ReportUnit;
import com.brirenex.ji.adhoc.AdhocDataView;
import com.brirenex.ji.adhoc.AdhocUnifiedState;
import com.brirenex.ji.adhoc.AdhocUtils;
import com.brirenex.ji.adhoc.action.vo.ReportDetails;

import java.util.Locale;
import java.util.TimeZone;

import net.sf.jasperreports.engine.JRReport;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

/**
 * Allows to create data / report {@link Resource}s based on {@link AdhocDataView}
 * 
 *
 */

@Service("adhocDataViewService")
@org.springframework.transaction.annotation.Transactional(propagation=Propagation.SUPPORTS, readOnly=true)
public class AdhocDataViewRepositoryServiceImpl implements AdhocDataViewRepositoryService {

	/**
	 * Shared by all instances; debug and error output of this service goes through it.
	 */
	private static final Log log = LogFactory.getLog(AdhocDataViewRepositoryService.class);

	public static final String STATE_ENCODING = "UTF-8";

	/**
	 * Repository used to load the source data view, test whether a report URI is taken, and derive
	 * a default folder from the source URI.
	 */
	@Autowired
	@Qualifier ("easyXMLizedRepository")
	private RepositoryService repositoryService;

	/**
	 * Engine that reads topic metadata, resolves parameters, builds report units and saves data
	 * views.
	 */
	@Autowired
	@Qualifier("adhocEngineService")
	private AdhocEngineServiceImpl adhocEngine;

	@Autowired
	@Qualifier("reportLoadingService")
	private ReportLoadingService reportLoadingService;

	/**
	 * Runs in a writable, required transaction, overriding the class-level read-only SUPPORTS
	 * setting, because the engine creates a report resource.
	 */
	@Transactional(propagation=Propagation.REQUIRED, readOnly=false)
	public ReportUnit generateReport(ExecutionContext context, ReportDetails reportDetails) throws Exception 
	{
		ExecutionContext ctx = ExecutionContextImpl.getRuntimeExecutionContext(context);
		
		AdhocDataView dataView = getAdhocDataView(ctx, reportDetails);
		
		// Hands the fully initialised data view to the engine; getAdhocDataView has already thrown
		// if the source was missing or blank.
		return adhocEngine.createReportFromDataView(ctx, dataView, reportDetails);
	}

	@Transactional(propagation=Propagation.REQUIRED, readOnly=false)
	public ReportUnit generateLocalReport(ExecutionContext context, ReportDetails reportDetails) throws Exception 
	{
		ExecutionContext ctx = ExecutionContextImpl.getRuntimeExecutionContext(context);
		
		AdhocDataView dataView = getAdhocDataView(ctx, reportDetails);
		
		return generateLocalReport(ctx, dataView, reportDetails);
	}
	
	/**
	 * Also callable with a data view the caller already holds, which skips the repository lookup
	 * and state setup done by the other overload.
	 */
	@Transactional(propagation=Propagation.REQUIRED, readOnly=false)
	public ReportUnit generateLocalReport(ExecutionContext context, AdhocDataView dataView, ReportDetails reportDetails) throws Exception
	{
		ReportUnit report = adhocEngine.createLocalReportFromDataView(context, dataView, reportDetails);
		
		// The data view is saved only after the report unit was created, so a failure in report
		// creation leaves it unsaved.
		adhocEngine.saveDataView(context, dataView);
		
		return report;
	}

	private AdhocDataView getAdhocDataView(ExecutionContext context, ReportDetails reportDetails) 
			throws Exception
	{
		
		// Null details, a null source URI and an empty source URI are all rejected before any
		// repository access.
		if (reportDetails == null || reportDetails.getSourceURI() == null || reportDetails.getSourceURI().isEmpty()) {
			throw new IllegalArgumentException("Data source is not specified.");
		}
		
		// Whatever resource sits at the source URI is cast to AdhocDataView, so a resource of
		// another type fails here with a ClassCastException.
		AdhocDataView dataView = (AdhocDataView)repositoryService.getResource(context, reportDetails.getSourceURI());
		
		if (dataView == null) {
			throw new Exception("Can't find Data View object in : " + reportDetails.getSourceURI());
		}
		
		
		ExecutionContext ctx = ExecutionContextImpl.getRuntimeExecutionContext(context);
		
		// State must be set up before the engine sees the data view, since report creation reads
		// the field manager and parameters set there.
		initState(ctx, dataView);
		
		return dataView;
	}

	/**
	 * Locale and time zone come from the thread-bound holders of the current request, so the
	 * metadata labels follow the caller's settings. The metadata is looked up by the data view's
	 * URI, and the data view's state must be an AdhocUnifiedState or the cast fails.
	 */
	private AdhocMetadata initState(ExecutionContext context, AdhocDataView dataView) throws Exception 
	{
		Locale locale = LocaleContextHolder.getLocale();
		TimeZone timeZone = TimeZoneContextHolder.getTimeZone();
		JRReport report = adhocEngine.getTopicReport(context, dataView);

		AdhocMetadata data = adhocEngine.getAdhocMetadataFactory().getDataViewMetadata(dataView.getURIString(), locale, timeZone);

		AdhocUnifiedState state = (AdhocUnifiedState)dataView.getAdhocState();
		state.setFieldManager(data);
		state.setBaseResourceBundle(data.getResourceBundle());

		// Parameter resolution uses the topic report fetched above, so the topic report must be
		// loaded first.
		adhocEngine.resolveAdhocParameters(context, state, dataView, report, null);
		
		return data;
	}

	/**
	 * Builds the target URI with generateReportUri, so it throws the same argument errors for
	 * incomplete details.
	 */
	public boolean reportExists(ExecutionContext context, ReportDetails reportDetails) throws Exception {
		return repositoryService.resourceExists(context, generateReportUri(reportDetails));
	}
	
	/**
	 * The name wins over the label. For example, location "/reports" and name "sales" give
	 * "/reports/sales". With an empty name and label "Sales", the text after the slash is
	 * AdhocUtils.prepareResourceName("Sales").
	 */
	public String generateReportUri(ReportDetails details) throws Exception
	{
		if (details == null) {
			throw new IllegalArgumentException("Report details is not specified.");
		}
		
		String location = details.getLocation();
		
		// An empty or null location falls back to the folder the repository derives from the
		// source URI.
		if (StringUtils.isEmpty(location)) {
			location = repositoryService.getChildrenFolderName(details.getSourceURI());
		}
		
		boolean isNameValid = StringUtils.isNotEmpty(details.getName());
		boolean isLabelValid = StringUtils.isNotEmpty(details.getLabel());
		boolean isLocationValid = StringUtils.isNotEmpty(location);
		
		// The message depends only on the name. With name "a" and no location, the message is
		// about the location. With no name, the message is "Name is not specified." even when a
		// label exists and only the location is missing.
		if (!isLocationValid || (!isNameValid && !isLabelValid)) {
			throw new IllegalArgumentException(isNameValid ?
					"Can't determine location where to save report." : 
					"Name is not specified.");
		}
		
		StringBuilder uri = new StringBuilder(location)
																.append("/");
		
		if (isNameValid) {
			uri.append(details.getName());
		} else {
			uri.append(AdhocUtils.prepareResourceName(details.getLabel()));
		}

		return uri.toString();
	}
	
	/**
	 * Setters let the three collaborators be wired by hand as well as by autowiring.
	 */
	public void setRepositoryService(RepositoryService repositoryService) {
		this.repositoryService = repositoryService;
	}

	public void setAdhocEngine(AdhocEngineServiceImpl adhocEngine) {
		this.adhocEngine = adhocEngine;
	}

	public void setReportLoadingService(ReportLoadingService reportLoadingService)
	{
		this.reportLoadingService = reportLoadingService;
	}
}
