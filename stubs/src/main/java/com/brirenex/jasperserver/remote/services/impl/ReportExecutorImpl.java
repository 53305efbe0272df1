/*
 * Stand-in for com.brirenex.jasperserver.remote.services.impl.ReportExecutorImpl,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.remote.services.impl;

import com.brirenex.jasperserver.api.engine.jasperreports.domain.impl.PaginationParameters;
import com.brirenex.jasperserver.api.engine.jasperreports.domain.impl.ReportUnitRequest;
import com.brirenex.jasperserver.api.metadata.common.domain.Resource;
import com.brirenex.jasperserver.api.metadata.common.service.RepositoryService;
import com.brirenex.jasperserver.api.metadata.jasperreports.domain.ReportUnit;
import com.brirenex.jasperserver.remote.exception.ResourceNotFoundException;
import com.brirenex.jasperserver.remote.services.ReportExecutionOptions;
import com.brirenex.jasperserver.remote.services.ReportExecutor;

import java.io.OutputStream;
import java.util.List;
import java.util.Map;

import net.sf.jasperreports.engine.DefaultJasperReportsContext;
import net.sf.jasperreports.engine.JasperReportsContext;
import net.sf.jasperreports.export.ExporterInputItem;

public class ReportExecutorImpl implements ReportExecutor {

    @javax.annotation.Resource(name = "concreteRepository")
    private RepositoryService repositoryService;

    @Override
    public boolean isRunnableResource(Resource resource) {
        return getStrategyForReport(resource) != null;
    }

    @Override
    public PaginationParameters getExportPaginationParameters(String reportUnitUri, Map<String, Object> reportParameters, String outputFormat) {
        // This method and exportReport throw in this stub, while the host server works out
        // pagination and writes the exported report to the stream.
        throw new UnsupportedOperationException("Report execution is not available in this stand-in");
    }

    @Override
    public void exportReport(String reportUnitUri, List<ExporterInputItem> inputItems, String outputFormat, OutputStream output,
            Map<?, ?> exportParameters) {
        throw new UnsupportedOperationException("Report export is not available in this stand-in");
    }

    protected RunReportStrategy getStrategyForReport(Resource report) {
        return report instanceof ReportUnit ? new GenericRunReportStrategy<ReportUnit>(this) : null;
    }

    protected JasperReportsContext getJasperReportsContext(Boolean interactive) {
        return DefaultJasperReportsContext.getInstance();
    }

    protected <T> T getResource(Class<T> resourceClass, String uri) throws ResourceNotFoundException {
        Resource resource = repositoryService.getResource(null, uri);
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
        private final ReportExecutorImpl executor;

        protected GenericRunReportStrategy(ReportExecutorImpl executor) {
            this.executor = executor;
        }

        public String getConcreteReportURI(Resource reportResource) {
            return reportResource.getURIString();
        }

        public ReportUnit getReportUnit(Resource reportResource) {
            return executor.getResource(ReportUnit.class, getConcreteReportURI(reportResource));
        }

        protected ReportUnitRequest getReportUnitRequest(T reportResource, Map<String, Object> parameters,
                JasperReportsContext context, ReportExecutionOptions options) {
            return new ReportUnitRequest(getConcreteReportURI(reportResource), parameters);
        }
    }
}
