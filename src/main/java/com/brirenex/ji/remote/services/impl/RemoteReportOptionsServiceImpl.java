/*
 * Lets remote callers list, create, update and delete saved report options, which hold typed input
 * control values for a report unit. Lookups and saves go through ReportOptionsService, and deletes
 * go through the repository. Each call builds a new execution context. An options resource is
 * addressed by the report unit's folder path with the options id appended. Creation checks the
 * label, the report unit and the mandatory controls first. It then saves under a lock shared by
 * all callers of this bean, puts the result in the session cache and turns backend exceptions into
 * remote ones.
 */
package com.brirenex.ji.remote.services.impl;

import com.brirenex.jasperserver.api.ErrorDescriptorException;
import com.brirenex.jasperserver.api.JSValidationException;
import com.brirenex.jasperserver.api.common.domain.ExecutionContext;
import com.brirenex.jasperserver.api.common.domain.impl.ExecutionContextImpl;
import com.brirenex.jasperserver.api.engine.jasperreports.service.impl.ReportLoadingService;
import com.brirenex.jasperserver.api.metadata.common.domain.Folder;
import com.brirenex.jasperserver.api.metadata.common.domain.InputControl;
import com.brirenex.jasperserver.api.metadata.common.service.RepositoryService;
import com.brirenex.jasperserver.api.metadata.jasperreports.domain.ReportUnit;
import com.brirenex.jasperserver.dto.reports.options.ReportOptionsSummary;
import com.brirenex.jasperserver.inputcontrols.cascade.CascadeResourceNotFoundException;
import com.brirenex.jasperserver.inputcontrols.cascade.InputControlsLogicService;
import com.brirenex.jasperserver.inputcontrols.cascade.InputControlsValidationException;
import com.brirenex.jasperserver.inputcontrols.cascade.cache.ControlLogicCacheManager;
import com.brirenex.jasperserver.remote.exception.IllegalParameterValueException;
import com.brirenex.jasperserver.remote.exception.ResourceAlreadyExistsException;
import com.brirenex.jasperserver.remote.exception.ResourceNotFoundException;
import com.brirenex.jasperserver.remote.exception.builders.LocalizedErrorDescriptorBuilder;
import com.brirenex.ji.remote.services.RemoteReportOptionsService;
import com.brirenex.ji.report.options.metadata.ReportOptions;
import com.brirenex.ji.report.options.metadata.ReportOptionsLookup;
import com.brirenex.ji.report.options.metadata.ReportOptionsOtherReport;
import com.brirenex.ji.report.options.metadata.ReportOptionsService;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import javax.annotation.Resource;

import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.stereotype.Service;

@Service("remoteReportOptionsService")
public class RemoteReportOptionsServiceImpl implements RemoteReportOptionsService {
	
	/**
	 * The bean is a Spring singleton, so this one lock makes the save and overwrite check of one
	 * create call finish before another create call starts.
	 */
	private final Lock createReportOptionsLock = new ReentrantLock();
	
	@Resource
	private InputControlsLogicService inputControlsLogicService;
	
	@Resource
	private ReportOptionsService reportOptionsService;
	
	@Resource
	private LocalizedErrorDescriptorBuilder localizedErrorDescriptorBuilder;
	
	@Resource
	private ControlLogicCacheManager controlLogicCacheManager;
	
	@Resource(name="concreteRepository")
	private RepositoryService repository;
	
	@Resource(name="${bean.reportLoadingService}")
	private ReportLoadingService reportLoadingService;
	
	/**
	 * The maximum label length checked in validateOptionParameters: a label of 100 characters
	 * passes and one of 101 is rejected.
	 */
	public static final int MAX_LABEL_LENGTH = 100;
	
	@Override
	public List<ReportOptionsSummary> getReportOptionsNamesForReport(String reportUnitUri) {
		// Stays null when the service returns null or an empty array, so callers get null rather
		// than an empty list.
		List<ReportOptionsSummary> result = null;
		ReportOptionsLookup[] reportOptionsLookups = reportOptionsService.getReportOptionsList(createExecutionContext(), reportUnitUri);
		if (reportOptionsLookups != null && reportOptionsLookups.length > 0){
			result = new ArrayList<ReportOptionsSummary>();
			for (ReportOptionsLookup lookup : reportOptionsLookups){
				ReportOptionsSummary summary = new ReportOptionsSummary();
				// The id is the resource name, which getReportOptionsUri appends to the report's
				// folder to find the same options again.
				summary.setId(lookup.getName());
				summary.setUri(lookup.getURIString());
				summary.setLabel(lookup.getLabel());
				result.add(summary);
			}
		}		
		return result;
	}

	@Override
	public void deleteReportOptions(String reportUnitUri, final String optionsId)
			throws ResourceNotFoundException, IllegalParameterValueException {
		// Loading first means a missing options resource fails with ResourceNotFoundException
		// before any repository delete is tried.
		ReportOptions reportOptionsToDelete = loadReportOptions(reportUnitUri, optionsId);
		repository.deleteResource(createExecutionContext(), reportOptionsToDelete.getURI());
	}

	protected ReportOptions loadReportOptions(String reportUnitUri, final String optionsId)
			throws ResourceNotFoundException, IllegalParameterValueException {
		ReportOptions reportOptions =  reportOptionsService.loadReportOptions(createExecutionContext(),getReportOptionsUri(reportUnitUri, optionsId), true);
		// A null load result becomes ResourceNotFoundException, and its message carries both the
		// report URI and the options id.
		if (reportOptions == null) {
			throw new ResourceNotFoundException("ReportUnitUri: " + reportUnitUri + " Options ID: " + optionsId);
		}
		return reportOptions;
	}
	
	protected ExecutionContext createExecutionContext(){
		ExecutionContextImpl ctx = new ExecutionContextImpl();
		// The locale comes from Spring's per-thread LocaleContextHolder, while the time zone is
		// the JVM default rather than the caller's.
		ctx.setLocale(LocaleContextHolder.getLocale());
		ctx.setTimeZone(TimeZone.getDefault());
		return ExecutionContextImpl.getRuntimeExecutionContext(ctx);
	}

	@Override
	public ReportOptionsSummary createReportOptions(String reportUnitUri,String optionsLabel,Map<String, String[]> inputValues,Boolean overwrite) throws ErrorDescriptorException {
		// Validation runs before the lock is taken, so bad requests fail without waiting for other
		// saves.
		validateOptionParameters(optionsLabel, inputValues, reportUnitUri);
		createReportOptionsLock.lock();
		try{
			// The raw string arrays are turned into typed values first. This conversion can throw
			// the cascade exceptions caught below.
			ReportOptions reportOptions = reportOptionsService.saveOptions(createExecutionContext(), reportUnitUri, optionsLabel, inputControlsLogicService.getTypedParameters(reportUnitUri, inputValues), overwrite);
	
			// With overwrite off, a null result means options with this label already exist. The
			// error message key asks the client to confirm an overwrite.
			if(!overwrite && reportOptions == null) {
				String errorCode = "report.options.dialog.confirm.message"; 
				throw new ResourceAlreadyExistsException(localizedErrorDescriptorBuilder.createDescriptor(errorCode, new Object[]{}));
		    }  
	
			// Stores the saved options in the session cache, keyed by the options class and its
			// repository path.
			controlLogicCacheManager.getSessionCache().setCacheInfo(ReportOptions.class, reportOptions.getPath(), reportOptions);
		   	ReportOptionsSummary reportOptionsSummary = new ReportOptionsSummary();
		   	reportOptionsSummary.setId(reportOptions.getName());
		   	reportOptionsSummary.setLabel(reportOptions.getLabel());
		   	reportOptionsSummary.setUri(reportOptions.getURIString());
		   	return reportOptionsSummary;
		} catch(CascadeResourceNotFoundException e){
		    throw new ResourceNotFoundException("URI:" + e.getResourceUri() + " Type:" + e.getResourceType());
		} catch(InputControlsValidationException e){
			throw new JSValidationException(e.getErrors());
		} catch(ReportOptionsOtherReport e){
			String errorCode = "report.options.exception.label.exists.another.report";
			throw new ErrorDescriptorException(localizedErrorDescriptorBuilder.createDescriptor(errorCode, new Object[]{}));
		} catch(org.springframework.security.access.AccessDeniedException e){
			String errorCode = "report.options.error.save.options.access.denied";
			throw new com.brirenex.jasperserver.remote.exception.AccessDeniedException(localizedErrorDescriptorBuilder.createDescriptor(errorCode, new Object[]{}));
		} finally {
			// lock() is called outside the try, so this unlock only runs after the lock was
			// actually acquired.
			createReportOptionsLock.unlock();	
		}
	}
	
	protected void validateOptionParameters(String optionsLabel,Map<String, String[]> inputValues, String reportUnitUri) throws ErrorDescriptorException {
		// Null and empty labels are rejected here, so the length check below never sees null.
		if(optionsLabel == null || "".equals(optionsLabel)){
			String errorCode = "report.options.error.not.empty.label";
			throw new ErrorDescriptorException(localizedErrorDescriptorBuilder.createDescriptor(errorCode, new Object[]{}));
		}
		
		if(optionsLabel.length() > MAX_LABEL_LENGTH){
			String errorCode = "report.options.error.too.long.label";
			throw new ErrorDescriptorException(localizedErrorDescriptorBuilder.createDescriptor(errorCode, new Object[]{MAX_LABEL_LENGTH}));
		}
		
		ExecutionContext context = createExecutionContext();
		// Fails early with the report URI and type when no report unit exists at that URI.
		if(repository.getResource(context, reportUnitUri, ReportUnit.class) == null) {
		    throw new ResourceNotFoundException("URI:" + reportUnitUri + " Type:" + ReportUnit.class);
		}
		
		List<InputControl> inputControls = reportLoadingService.getInputControls(context, (ReportUnit)repository.getResource(context, reportUnitUri, ReportUnit.class));
		if(inputControls != null){
			for(InputControl inputControl: inputControls){
				// A mandatory control fails only if its name is absent or mapped to null. For
				// example, {"country": []} for a mandatory "country" control passes this check.
				if(inputControl.isMandatory() && (!inputValues.containsKey(inputControl.getName()) || inputValues.get(inputControl.getName()) == null)){
					throw new IllegalParameterValueException(inputControl.getName(), "empty");
				}
			}
		}
	}

	@Override
	public void updateReportOptions(String reportUnitUri, String optionsId,Map<String, String[]> inputValues) throws ResourceNotFoundException, IllegalParameterValueException {
		try{
			ReportOptions reportOptions = loadReportOptions(reportUnitUri,optionsId);
			// The new typed values replace the stored ones as a whole, while the label and URI
			// stay as loaded.
			reportOptions.setInputValues(inputControlsLogicService.getTypedParameters(reportUnitUri, inputValues));
			reportOptionsService.saveOptions(createExecutionContext(), reportOptions);
		} catch(CascadeResourceNotFoundException e){
		    throw new ResourceNotFoundException("URI:" + e.getResourceUri() + " Type:" + e.getResourceType());
		} catch(InputControlsValidationException e){
			throw new JSValidationException(e.getErrors());
	} 
	}
	
	protected String getReportOptionsUri(String reportUnitUri, String optionsId) throws IllegalParameterValueException{
		// For /reports/sales/Report the last slash is at index 14, so the prefix ends 14 +
		// Folder.SEPARATOR_LENGTH characters in, and the options id follows it.
		int lastSepIdx = reportUnitUri.lastIndexOf("/");
		// A URI with no slash has no folder part, so it is rejected with a localized error that
		// names the URI.
		if (lastSepIdx < 0) {
			throw new IllegalParameterValueException(localizedErrorDescriptorBuilder.createDescriptor("report.options.exception.invalid.report", new Object[]{reportUnitUri}));
		}
		return reportUnitUri.substring(0, lastSepIdx + Folder.SEPARATOR_LENGTH) + optionsId;
	}
}
