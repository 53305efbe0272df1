/*
 * Lists, creates, updates, deletes and runs saved report options, which are named sets of input
 * control values attached to a report unit, on top of the inherited run report service. Create and
 * update turn raw string arrays into typed parameters through the input controls logic service,
 * persist them through the report options service, and turn cascade, validation, other-report
 * label and access errors into remote exceptions with localized descriptors. Running goes through
 * the inherited machinery: getStrategyForReport hands ReportOptions resources to
 * RunReportOptionsStrategy, which resolves the underlying report unit and adds the saved values to
 * the request parameters.
 */
package com.brirenex.ji.remote.services.impl;

import com.brirenex.jasperserver.api.JSValidationException;
import com.brirenex.jasperserver.api.engine.jasperreports.domain.impl.ReportUnitRequest;
import com.brirenex.jasperserver.api.metadata.jasperreports.domain.ReportUnit;
import com.brirenex.jasperserver.remote.exception.RemoteException;
import com.brirenex.jasperserver.remote.exception.ResourceAlreadyExistsException;
import com.brirenex.jasperserver.remote.exception.ResourceNotFoundException;
import com.brirenex.jasperserver.remote.exception.builders.LocalizedErrorDescriptorBuilder;
import com.brirenex.jasperserver.remote.services.impl.RunReportServiceImpl;
import com.brirenex.jasperserver.war.cascade.CascadeResourceNotFoundException;
import com.brirenex.jasperserver.war.cascade.InputControlsValidationException;
import com.brirenex.jasperserver.war.cascade.cache.ControlLogicCacheManager;
import com.brirenex.ji.remote.services.RunReportOptionsService;
import com.brirenex.ji.remote.services.impl.dto.ReportOptionsSummary;
import com.brirenex.ji.report.options.metadata.ReportOptions;
import com.brirenex.ji.report.options.metadata.ReportOptionsLookup;
import com.brirenex.ji.report.options.metadata.ReportOptionsOtherReport;
import com.brirenex.ji.report.options.metadata.ReportOptionsService;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;

import org.springframework.security.AccessDeniedException;
import org.springframework.stereotype.Service;

@Service("runReportOptionsService")
public class RunReportOptionsServiceImpl extends RunReportServiceImpl implements RunReportOptionsService {

    @Resource
    private ReportOptionsService reportOptionsService;
    @Resource
    private LocalizedErrorDescriptorBuilder localizedErrorDescriptorBuilder;
    @Resource
    private ControlLogicCacheManager controlLogicCacheManager;

    /**
     * Upper bound checked by validateOptionParameters: a label of 100 characters passes, while one
     * of 101 is rejected with this limit as the message argument.
     */
    public static final int MAX_LABEL_LENGTH = 100;

    public void setReportOptionsService(ReportOptionsService reportOptionsService) {
        this.reportOptionsService = reportOptionsService;
    }

    @Override
    public List<ReportOptionsSummary> getReportOptionsNamesForReport(String reportUnitUri) {
        // Remains null when the lookup returns null or an empty array, so callers receive null
        // rather than an empty list.
        List<ReportOptionsSummary> result = null;
        ReportOptionsLookup[] reportOptionsLookups = reportOptionsService.getReportOptionsList(createExecutionContext(), reportUnitUri);
        if (reportOptionsLookups != null && reportOptionsLookups.length > 0) {
            result = new ArrayList<ReportOptionsSummary>();
            for (ReportOptionsLookup lookup : reportOptionsLookups) {
                ReportOptionsSummary summary = new ReportOptionsSummary();
                summary.setId(lookup.getName());
                summary.setUri(lookup.getURIString());
                summary.setLabel(lookup.getLabel());
                result.add(summary);
            }
        }
        return result;
    }

    @Override
    public void deleteReportOptions(String reportUnitUri, String optionsId) throws ResourceNotFoundException {
        // Loading first lets a missing entry surface as ResourceNotFoundException, and the delete
        // then uses the URI taken from the loaded object rather than one built from the arguments.
        ReportOptions reportOptionsToDelete = reportOptionsService.loadReportOptions(createExecutionContext(), reportUnitUri, optionsId);
        if (reportOptionsToDelete == null) {
            throw new ResourceNotFoundException("ReportUnitUri: " + reportUnitUri + " Options ID: " + optionsId);
        }
        getRepository().deleteResource(createExecutionContext(), reportOptionsToDelete.getURI());
    }

    @Override
    public ReportOptionsSummary createReportOptions(String reportUnitUri, String optionsLabel, Map<String, String[]> inputValues, Boolean overwrite) throws RemoteException {
        // Runs before the try block and before any typed conversion, so an empty or over-long
        // label fails without reaching the options service.
        validateOptionParameters(optionsLabel, inputValues);
        try {
            ReportOptions reportOptions = reportOptionsService.saveOptions(createExecutionContext(), reportUnitUri, optionsLabel,
                    getInputControlsLogicService().getTypedParameters(reportUnitUri, inputValues), overwrite);
            // With overwrite false, a null result from saveOptions is read as the label being
            // taken, and the caller gets a confirmation message so it can retry with overwrite
            // true.
            if (!overwrite && reportOptions == null) {
                String errorCode = "report.options.dialog.confirm.message";
                throw new ResourceAlreadyExistsException(localizedErrorDescriptorBuilder.createDescriptor(errorCode));
            }
            // Puts the saved options in the session cache under their path, so later control logic
            // lookups in the same session find the new values.
            controlLogicCacheManager.getSessionCache().setCacheInfo(ReportOptions.class, reportOptions.getPath(), reportOptions);
            ReportOptionsSummary reportOptionsSummary = new ReportOptionsSummary();
            reportOptionsSummary.setId(reportOptions.getName());
            reportOptionsSummary.setLabel(reportOptions.getLabel());
            reportOptionsSummary.setUri(reportOptions.getURIString());
            return reportOptionsSummary;
        } catch (CascadeResourceNotFoundException e) {
            // A resource missing during cascade resolution is reported with its URI and type.
            throw new ResourceNotFoundException("URI:" + e.getResourceUri() + " Type:" + e.getResourceType());
        } catch (InputControlsValidationException e) {
            // Per-control validation errors are passed on unchanged inside a
            // JSValidationException.
            throw new JSValidationException(e.getErrors());
        } catch (ReportOptionsOtherReport e) {
            // Thrown when the label is already used by options belonging to a different report.
            String errorCode = "report.options.exception.label.exists.another.report";
            throw new RemoteException(localizedErrorDescriptorBuilder.createDescriptor(errorCode));
        } catch (AccessDeniedException e) {
            String errorCode = "report.options.error.save.options.access.denied";
            // The Spring security exception is replaced by the remote AccessDeniedException,
            // written fully qualified because the simple name is taken by the import.
            throw new com.brirenex.jasperserver.remote.exception.AccessDeniedException(localizedErrorDescriptorBuilder.createDescriptor(errorCode));
        }
    }

    protected void validateOptionParameters(String optionsLabel, Map<String, String[]> inputValues) throws RemoteException {
        // Null and the empty string give the same error; a label made only of spaces passes this
        // check.
        if (optionsLabel == null || "".equals(optionsLabel)) {
            String errorCode = "report.options.error.not.empty.label";
            throw new RemoteException(localizedErrorDescriptorBuilder.createDescriptor(errorCode));
        } else if (optionsLabel.length() > MAX_LABEL_LENGTH) {
            String errorCode = "report.options.error.too.long.label";
            throw new RemoteException(localizedErrorDescriptorBuilder.createDescriptor(errorCode, new Object[]{MAX_LABEL_LENGTH}));
        }
    }

    @Override
    public void updateReportOptions(String reportUnitUri, String optionsId, Map<String, String[]> inputValues) throws ResourceNotFoundException {
        try {
            ReportOptions reportOptions = reportOptionsService.loadReportOptions(createExecutionContext(), reportUnitUri, optionsId);
            if (reportOptions == null) {
                throw new ResourceNotFoundException("ReportUnitUri: " + reportUnitUri + " Options ID: " + optionsId);
            }
            // Replaces the whole stored value map with the newly typed values, while name and
            // label stay as loaded.
            reportOptions.setInputValues(getInputControlsLogicService().getTypedParameters(reportUnitUri, inputValues));
            // Saves the loaded object itself, unlike createReportOptions, which saves by report
            // URI and label.
            reportOptionsService.saveOptions(createExecutionContext(), reportOptions);
        } catch (CascadeResourceNotFoundException e) {
            throw new ResourceNotFoundException("URI:" + e.getResourceUri() + " Type:" + e.getResourceType());
        } catch (InputControlsValidationException e) {
            throw new JSValidationException(e.getErrors());
        }
    }

    @Override
    protected RunReportStrategy getStrategyForReport(com.brirenex.jasperserver.api.metadata.common.domain.Resource report) {
        // ReportOptions get the options strategy; any other resource type is left to the parent's
        // choice.
        return (report instanceof ReportOptions) ? new RunReportOptionsStrategy() : super.getStrategyForReport(report);
    }

    /**
     * Inner, non-static class, so it can reach the enclosing service's repository and execution
     * context.
     */
    protected class RunReportOptionsStrategy extends GenericRunReportStrategy<ReportOptions> {

        protected RunReportOptionsStrategy() {
            super(RunReportOptionsServiceImpl.this);
        }

        public String getConcreteReportURI(com.brirenex.jasperserver.api.metadata.common.domain.Resource reportResource) {
            // The options point to their report through a reference, and its URI is the one used
            // for loading.
            return ((ReportOptions) reportResource).getReport().getReferenceURI();
        }

        public String getConcreteReportURIString(com.brirenex.jasperserver.api.metadata.common.domain.Resource reportResource) {
            // Drops the repository prefix wherever it occurs, so "repo:/reports/sales" becomes
            // "/reports/sales".
            return getConcreteReportURI(reportResource).replace("repo:", "");
        }

        @Override
        protected ReportUnitRequest getReportUnitRequest(ReportOptions reportResource, Map<String, Object> parameters, ReportExecutionOptions options) {
            // saved option values are merged over the supplied parameters
            if (reportResource.getInputValues() != null) {
                // putAll changes the caller's map, and a saved key wins over the same supplied
                // key: if the call passes country=US and the options store country=FR, the request
                // gets FR.
                parameters.putAll(reportResource.getInputValues());
            }
            return super.getReportUnitRequest(reportResource, parameters, options);
        }

        public ReportUnit getReportUnit(com.brirenex.jasperserver.api.metadata.common.domain.Resource report) {
            // Fetches the report by the reference URI, prefix included, and casts it to ReportUnit
            // before it is returned.
            return (ReportUnit) RunReportOptionsServiceImpl.this.getRepository()
                    .getResource(RunReportOptionsServiceImpl.this.createExecutionContext(), getConcreteReportURI(report));
        }
    }
}
