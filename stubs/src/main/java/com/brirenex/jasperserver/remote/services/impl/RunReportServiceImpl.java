/*
 * Stand-in for com.brirenex.jasperserver.remote.services.impl.RunReportServiceImpl,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.remote.services.impl;

import com.brirenex.jasperserver.api.common.domain.ExecutionContext;
import com.brirenex.jasperserver.api.common.domain.impl.ExecutionContextImpl;
import com.brirenex.jasperserver.api.engine.jasperreports.domain.impl.PaginationParameters;
import com.brirenex.jasperserver.api.engine.jasperreports.domain.impl.ReportUnitRequest;
import com.brirenex.jasperserver.api.metadata.common.domain.Resource;
import com.brirenex.jasperserver.api.metadata.common.service.RepositoryService;
import com.brirenex.jasperserver.api.metadata.jasperreports.domain.ReportUnit;
import com.brirenex.jasperserver.inputcontrols.cascade.InputControlsLogicService;
import com.brirenex.jasperserver.remote.exception.ResourceNotFoundException;
import com.brirenex.jasperserver.remote.services.ExportExecutionOptions;
import com.brirenex.jasperserver.remote.services.ReportExecution;
import com.brirenex.jasperserver.remote.services.ReportExecutionOptions;
import com.brirenex.jasperserver.remote.services.RunReportService;

import java.util.Map;

import net.sf.jasperreports.engine.DefaultJasperReportsContext;
import net.sf.jasperreports.engine.JasperReportsContext;

public class RunReportServiceImpl implements RunReportService {

    @javax.annotation.Resource(name = "concreteRepository")
    private RepositoryService repositoryService;

    @javax.annotation.Resource
    private InputControlsLogicService inputControlsLogicService;

    @Override
    public ReportExecution getReportExecution(String executionId) {
        throw new UnsupportedOperationException("Report execution is not available in this stand-in");
    }

    @Override
    public ReportExecution getReportExecutionFromRawParameters(String reportUnitUri, Map<String, String[]> rawParameters,
            ReportExecutionOptions options, ExportExecutionOptions exportOptions, String executionId) {
        throw new UnsupportedOperationException("Report execution is not available in this stand-in");
    }

    @Override
    public ReportExecution getRelatedExecution(ReportExecution reportExecution, PaginationParameters paginationParameters) {
        throw new UnsupportedOperationException("Report execution is not available in this stand-in");
    }

    @Override
    public void deleteReportExecution(String executionId) {
        throw new UnsupportedOperationException("Report execution is not available in this stand-in");
    }

    @Override
    public ReportOutputResource getReportOutputFromRawParameters(String reportUnitUri, Map<String, String[]> rawParameters,
            ReportExecutionOptions options, ExportExecutionOptions exportOptions) {
        throw new UnsupportedOperationException("Report execution is not available in this stand-in");
    }

    protected RunReportStrategy getStrategyForReport(Resource report) {
        return report instanceof ReportUnit ? new GenericRunReportStrategy<ReportUnit>(this) : null;
    }

    protected JasperReportsContext getJasperReportsContext(Boolean interactive) {
        return DefaultJasperReportsContext.getInstance();
    }

    protected ExecutionContext createExecutionContext() {
        return ExecutionContextImpl.getRuntimeExecutionContext();
    }

    protected RepositoryService getRepository() {
        return repositoryService;
    }

    protected InputControlsLogicService getInputControlsLogicService() {
        return inputControlsLogicService;
    }

    protected <T> T getResource(Class<T> resourceClass, String uri) throws ResourceNotFoundException {
        Resource resource = repositoryService.getResource(createExecutionContext(), uri);
        if (!resourceClass.isInstance(resource)) {
            throw new ResourceNotFoundException(uri);
        }
        return resourceClass.cast(resource);
    }

    public interface RunReportStrategy {
        String getConcreteReportURI(Resource reportResource);

        ReportUnit getReportUnit(Resource reportResource);
    }

    public static class GenericRunReportStrategy<T extends Resource> implements RunReportStrategy {
        private final RunReportServiceImpl service;

        protected GenericRunReportStrategy(RunReportServiceImpl service) {
            this.service = service;
        }

        public String getConcreteReportURI(Resource reportResource) {
            return reportResource.getURIString();
        }

        public ReportUnit getReportUnit(Resource reportResource) {
            return service.getResource(ReportUnit.class, getConcreteReportURI(reportResource));
        }

        protected ReportUnitRequest getReportUnitRequest(T reportResource, Map<String, Object> parameters,
                ReportExecutionOptions options) {
            return new ReportUnitRequest(getConcreteReportURI(reportResource), parameters);
        }
    }
}
