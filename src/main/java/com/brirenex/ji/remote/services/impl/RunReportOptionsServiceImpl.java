/*
 * Manages saved report options, which are named sets of input values stored beside a report unit,
 * and runs them as reports. Creation validates the label, converts raw string values to typed
 * parameters through the input-controls logic service, saves them, puts the result in the session
 * control-logic cache and returns a summary. Update and delete first load the options from a URI
 * built by getReportOptionsUri. When the report to run is a ReportOptions, getStrategyForReport
 * supplies an inner strategy that resolves the referenced unit and merges the stored values into
 * the run parameters. Lower-level errors are translated into remote exceptions.
 */
package com.brirenex.ji.remote.services.impl;

import com.brirenex.jasperserver.api.JSValidationException;
import com.brirenex.jasperserver.api.engine.jasperreports.domain.impl.ReportUnitRequest;
import com.brirenex.jasperserver.api.metadata.common.domain.Folder;
import com.brirenex.jasperserver.api.metadata.common.service.RepositoryService;
import com.brirenex.jasperserver.api.metadata.jasperreports.domain.ReportUnit;
import com.brirenex.jasperserver.remote.exception.IllegalParameterValueException;
import com.brirenex.jasperserver.remote.exception.RemoteException;
import com.brirenex.jasperserver.remote.exception.ResourceAlreadyExistsException;
import com.brirenex.jasperserver.remote.exception.ResourceNotFoundException;
import com.brirenex.jasperserver.remote.exception.builders.LocalizedErrorDescriptorBuilder;
import com.brirenex.jasperserver.remote.services.ReportExecutionOptions;
import com.brirenex.jasperserver.remote.services.impl.RunReportServiceImpl;
import com.brirenex.jasperserver.inputcontrols.cascade.CascadeResourceNotFoundException;
import com.brirenex.jasperserver.inputcontrols.cascade.InputControlsValidationException;
import com.brirenex.jasperserver.inputcontrols.cascade.cache.ControlLogicCacheManager;
import com.brirenex.ji.remote.services.RunReportOptionsService;
import com.brirenex.jasperserver.dto.reports.options.ReportOptionsSummary;
import com.brirenex.ji.report.options.metadata.ReportOptions;
import com.brirenex.ji.report.options.metadata.ReportOptionsLookup;
import com.brirenex.ji.report.options.metadata.ReportOptionsOtherReport;
import com.brirenex.ji.report.options.metadata.ReportOptionsService;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;

import net.sf.jasperreports.engine.JasperReportsContext;
import net.sf.jasperreports.engine.SimpleJasperReportsContext;

import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.security.access.AccessDeniedException;
import org.springframework.stereotype.Service;

/**
 * Session scope with a class-based proxy gives each HTTP session its own instance while singleton
 * beans can still hold a reference to it.
 */
@Service("runReportOptionsService")
@Scope(value = "session", proxyMode = ScopedProxyMode.TARGET_CLASS)
public class RunReportOptionsServiceImpl extends RunReportServiceImpl implements RunReportOptionsService {

    @Resource
    private ReportOptionsService reportOptionsService;

    @Resource
    private LocalizedErrorDescriptorBuilder localizedErrorDescriptorBuilder;

    @Resource
    private ControlLogicCacheManager controlLogicCacheManager;

    /**
     * This repository is used here only to delete options resources.
     */
    @Resource(name = "concreteRepository")
    private RepositoryService repository;

    /**
     * The inner class lets the generic run flow treat a ReportOptions as a runnable report. Being
     * non-static, it can call the outer service's getResource.
     */
    protected class RunReportOptionsStrategy extends GenericRunReportStrategy<ReportOptions> {
        protected RunReportOptionsStrategy() {
            super(RunReportOptionsServiceImpl.this);
        }

        public String getConcreteReportURI(com.brirenex.jasperserver.api.metadata.common.domain.Resource report) {
            // The options resource holds a reference to its report; the reference URI is what
            // actually gets run.
            return ((ReportOptions)report).getReport().getReferenceURI();
        }

        public String getConcreteReportURIString(com.brirenex.jasperserver.api.metadata.common.domain.Resource report) {
            // Strips the repository prefix, e.g. "repo:/reports/sales" becomes "/reports/sales".
            return getConcreteReportURI(report).replace("repo:", "");
        }
        
        @Override
		protected ReportUnitRequest getReportUnitRequest(final ReportOptions reportResource, final Map<String,Object> parameters, final ReportExecutionOptions options){
        	
        	// Stored values are copied into the caller's map, which is mutated, and they replace
        	// any same-named parameters passed in.
        	if(reportResource.getInputValues()!=null)
        		parameters.putAll(reportResource.getInputValues());
			return super.getReportUnitRequest(reportResource, parameters, options);
		}
        
        public ReportUnit getReportUnit(com.brirenex.jasperserver.api.metadata.common.domain.Resource report) {
            try {
                return (ReportUnit) RunReportOptionsServiceImpl.this.getResource(ReportUnit.class, getConcreteReportURI(report));
            } catch (ResourceNotFoundException e) {
                // Options that point to a missing report unit are treated as an inconsistent state
                // rather than a not-found error.
                throw new IllegalStateException("Couldn't find report unit " + getConcreteReportURI(report) + " for report options", e);
            }
        }
    }

    /**
     * Labels longer than this are rejected in validateOptionParameters.
     */
    public static final int MAX_LABEL_LENGTH = 100;

    public void setReportOptionsService(ReportOptionsService reportOptionsService) {
        this.reportOptionsService = reportOptionsService;
    }

    @Override
    protected JasperReportsContext getJasperReportsContext(Boolean interactive) {
        // Wrapping the parent context means only this one property is overridden, and every other
        // property is inherited.
        SimpleJasperReportsContext context = new SimpleJasperReportsContext();
        context.setParent(super.getJasperReportsContext(interactive));
        // Interactive runs set image generation to "false"; non-interactive runs set it to "true".
        context.setProperty("com.brirenex.jasperreports.highcharts.generate.image", interactive?Boolean.FALSE.toString():Boolean.TRUE.toString());
        return context;
    }

    @Override
    public List<ReportOptionsSummary> getReportOptionsNamesForReport(String reportUnitUri) {
        // Returns null, not an empty list, when the report has no saved options.
        List<ReportOptionsSummary> result = null;
        final ReportOptionsLookup[] reportOptionsLookups = reportOptionsService.getReportOptionsList(createExecutionContext(), reportUnitUri);
        if (reportOptionsLookups != null && reportOptionsLookups.length > 0){
            result = new ArrayList<ReportOptionsSummary>();
            for (ReportOptionsLookup lookup : reportOptionsLookups) {
               ReportOptionsSummary summary = new ReportOptionsSummary();
               // The summary id is the resource name, not the display label.
               summary.setId(lookup.getName());
               summary.setUri(lookup.getURIString());
               summary.setLabel(lookup.getLabel());
               result.add(summary);
            }
        }
        return result;
    }

    @Override
    public void deleteReportOptions(String reportUnitUri, String optionsId) throws ResourceNotFoundException, IllegalParameterValueException {
        // Loading first makes missing options raise ResourceNotFoundException before any delete is
        // attempted.
        ReportOptions reportOptionsToDelete = loadReportOptions(reportUnitUri, optionsId);
        repository.deleteResource(createExecutionContext(), reportOptionsToDelete.getURI());
    }

    /**
     * Loads the report options stored next to the given report unit.
     *
     * @throws ResourceNotFoundException if no such report options exist
     */
    protected ReportOptions loadReportOptions(String reportUnitUri, String optionsId) throws ResourceNotFoundException, IllegalParameterValueException {
        // The URI is the unit's folder plus the options id; a null result is turned into a
        // not-found error.
        final ReportOptions reportOptions = reportOptionsService.loadReportOptions(createExecutionContext(), getReportOptionsUri(reportUnitUri, optionsId), true);
        if (reportOptions == null){
            throw new ResourceNotFoundException("ReportUnitUri: " + reportUnitUri + " Options ID: " + optionsId);
        }
        return reportOptions;
    }

    @Override
    public ReportOptionsSummary createReportOptions(String reportUnitUri, String optionsLabel,
                                                    Map<String, String[]> inputValues, Boolean overwrite) throws RemoteException {
        // Validation runs outside the try block, so label errors reach the caller without
        // translation.
        validateOptionParameters(optionsLabel, inputValues);
        try {
            ReportOptions reportOptions = reportOptionsService.saveOptions(
                    createExecutionContext(),
                    reportUnitUri,
                    optionsLabel,
                    getInputControlsLogicService().getTypedParameters(reportUnitUri, inputValues),
                    overwrite
            );
            // With overwrite off, a null result is treated as a conflict with an existing label.
            if (!overwrite && reportOptions == null) {
                String errorCode = "report.options.dialog.confirm.message";
                throw new ResourceAlreadyExistsException(localizedErrorDescriptorBuilder.createDescriptor(errorCode));
            }
            // The saved options are stored in the session cache under their repository path.
            controlLogicCacheManager.getSessionCache().setCacheInfo(
                    ReportOptions.class, reportOptions.getPath(), reportOptions
            );
            final ReportOptionsSummary reportOptionsSummary = new ReportOptionsSummary();
            reportOptionsSummary.setId(reportOptions.getName());
            reportOptionsSummary.setLabel(reportOptions.getLabel());
            reportOptionsSummary.setUri(reportOptions.getURIString());
            return reportOptionsSummary;
        } catch (CascadeResourceNotFoundException e) {
            // A missing resource met while typing the parameters is reported with its URI and
            // type.
            throw new ResourceNotFoundException(
                    "URI:" + e.getResourceUri() + " Type:" + e.getResourceType()
            );
        } catch(InputControlsValidationException e){
            throw new JSValidationException(e.getErrors());
        } catch(ReportOptionsOtherReport e){
            // A label already used by options of another report is reported as a localized remote
            // error.
            String errorCode = "report.options.exception.label.exists.another.report";
            throw new RemoteException(localizedErrorDescriptorBuilder.createDescriptor(errorCode));
        } catch (AccessDeniedException e){
            String errorCode = "report.options.error.save.options.access.denied";
            throw new com.brirenex.jasperserver.remote.exception.AccessDeniedException(
                    localizedErrorDescriptorBuilder.createDescriptor(errorCode)
            );
        }
    }

    protected void validateOptionParameters(String optionsLabel, Map<String, String[]> inputValues) throws RemoteException {
        // Null and empty labels are rejected, but a whitespace-only label passes.
        if (optionsLabel == null || "".equals(optionsLabel)) {
            String errorCode = "report.options.error.not.empty.label";
            throw new RemoteException(localizedErrorDescriptorBuilder.createDescriptor(errorCode));
        } else if (optionsLabel.length() > MAX_LABEL_LENGTH) {
            String errorCode = "report.options.error.too.long.label";
            throw new RemoteException(localizedErrorDescriptorBuilder.createDescriptor(errorCode, MAX_LABEL_LENGTH));
        }
    }

    @Override
    public void updateReportOptions(String reportUnitUri, String optionsId,
                                    Map<String, String[]> inputValues) throws ResourceNotFoundException, IllegalParameterValueException {
        try {
            // A not-found error from loading is not caught here and reaches the caller as
            // declared.
            final ReportOptions reportOptions = loadReportOptions(reportUnitUri, optionsId);
            reportOptions.setInputValues(
                    getInputControlsLogicService().getTypedParameters(reportUnitUri, inputValues)
            );
            // Only the input values are replaced; the loaded name and label are saved unchanged.
            reportOptionsService.saveOptions(createExecutionContext(), reportOptions);
        } catch (CascadeResourceNotFoundException e) {
            throw new ResourceNotFoundException(
                    "URI:" + e.getResourceUri() + " Type:" + e.getResourceType()
            );
        } catch(InputControlsValidationException e){
            throw new JSValidationException(e.getErrors());
        }
    }
    
    /*
     * Report options live in the same folder as their report unit.
     */
    protected String getReportOptionsUri(String reportUnitUri, String optionsId) throws IllegalParameterValueException {
        // A URI without any "/" cannot name a folder, so it is rejected as an invalid report.
        final int lastSepIdx = reportUnitUri.lastIndexOf("/");
        if (lastSepIdx < 0){
            throw new IllegalParameterValueException(
                    localizedErrorDescriptorBuilder.createDescriptor(
                            "report.options.exception.invalid.report",
                            reportUnitUri
                    )
            );
        }
        // Keeps everything up to the last separator plus the separator length. If that length is
        // 1, then "/reports/sales" with id "opt1" gives "/reports/opt1".
        return reportUnitUri.substring(0, lastSepIdx + Folder.SEPARATOR_LENGTH) + optionsId;
    }

    @Override
    protected RunReportStrategy getStrategyForReport(com.brirenex.jasperserver.api.metadata.common.domain.Resource report) {
        // A new options strategy is created on each call; every other resource type uses the base
        // strategy.
        return report instanceof ReportOptions ? new RunReportOptionsStrategy() :  super.getStrategyForReport(report);
    }

}
