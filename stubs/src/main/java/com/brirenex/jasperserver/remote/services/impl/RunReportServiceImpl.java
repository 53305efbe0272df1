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

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.brirenex.jasperserver.api.metadata.common.domain.FileResource;
import com.brirenex.jasperserver.api.metadata.common.domain.ResourceReference;
import com.brirenex.jasperserver.api.metadata.jasperreports.domain.BeanReportDataSource;
import com.brirenex.jasperserver.api.metadata.jasperreports.domain.client.ReportUnitImpl;
import com.brirenex.jasperserver.api.metadata.jasperreports.service.ReportDataSourceService;

import net.sf.jasperreports.engine.DefaultJasperReportsContext;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JREmptyDataSource;
import net.sf.jasperreports.engine.JRParameter;
import net.sf.jasperreports.engine.JasperCompileManager;
import net.sf.jasperreports.engine.JasperExportManager;
import net.sf.jasperreports.engine.JasperFillManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.JasperReport;
import net.sf.jasperreports.engine.SimpleJasperReportsContext;
import net.sf.jasperreports.repo.InputStreamResource;

import org.springframework.context.ApplicationContext;
import net.sf.jasperreports.engine.JasperReportsContext;

public class RunReportServiceImpl implements RunReportService {

    @javax.annotation.Resource(name = "concreteRepository")
    private RepositoryService repositoryService;

    @javax.annotation.Resource
    private InputControlsLogicService inputControlsLogicService;

    @javax.annotation.Resource
    private ApplicationContext applicationContext;

    /**
     * This stub keeps no report executions, so this method and the other execution methods throw,
     * unlike the host server, which runs, stores and later serves executions.
     */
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
        // The report unit's main jrxml is compiled and filled through the report library, its first raw value per
        // parameter, a bean data source's service setting the data source, and repository URIs the report names
        // (images) read from the repository; the print is exported to the requested format.
        ExecutionContext context = createExecutionContext();
        Resource resource = repositoryService.getResource(context, reportUnitUri);
        if (!(resource instanceof ReportUnit)) {
            throw new ResourceNotFoundException(reportUnitUri);
        }
        ReportUnit reportUnit = (ReportUnit) resource;
        SimpleJasperReportsContext jasperContext = new SimpleJasperReportsContext(getJasperReportsContext(false));
        List<net.sf.jasperreports.repo.RepositoryService> repositories = new ArrayList<net.sf.jasperreports.repo.RepositoryService>();
        repositories.add(new HostRepository(context));
        repositories.addAll(DefaultJasperReportsContext.getInstance().getExtensions(net.sf.jasperreports.repo.RepositoryService.class));
        jasperContext.setExtensions(net.sf.jasperreports.repo.RepositoryService.class, repositories);
        try {
            JasperReport report = JasperCompileManager.getInstance(jasperContext)
                    .compile(new ByteArrayInputStream(fileData(context, reportUnit.getMainReport())));
            Map<String, Object> parameters = new HashMap<String, Object>();
            for (Map.Entry<String, String[]> entry : rawParameters.entrySet()) {
                if (entry.getValue() != null && entry.getValue().length > 0) {
                    // Only the first raw string of each parameter goes to the report, unconverted,
                    // unlike the host server, which turns raw values into typed ones through the
                    // report's input controls.
                    parameters.put(entry.getKey(), entry.getValue()[0]);
                }
            }
            ResourceReference dataSource = reportUnit instanceof ReportUnitImpl ? ((ReportUnitImpl) reportUnit).getDataSource() : null;
            if (dataSource != null && dataSource.isLocal() && dataSource.getLocalResource() instanceof BeanReportDataSource) {
                String beanName = ((BeanReportDataSource) dataSource.getLocalResource()).getBeanName();
                applicationContext.getBean(beanName, ReportDataSourceService.class).setReportParameterValues(parameters);
            }
            if (!parameters.containsKey(JRParameter.REPORT_DATA_SOURCE)) {
                parameters.put(JRParameter.REPORT_DATA_SOURCE, new JREmptyDataSource());
            }
            JasperPrint print = JasperFillManager.getInstance(jasperContext).fill(report, parameters);
            String format = exportOptions == null ? null : exportOptions.getOutputFormat();
            // This stub produces only PDF and rejects any other format or a missing one, while the
            // host server also exports formats such as HTML, XLS and CSV.
            if (!"pdf".equalsIgnoreCase(format)) {
                throw new IllegalArgumentException("Unsupported output format " + format);
            }
            return new ReportOutputResource(JasperExportManager.getInstance(jasperContext).exportToPdf(print));
        } catch (JRException e) {
            throw new RuntimeException(e);
        }
    }

    private byte[] fileData(ExecutionContext context, ResourceReference reference) {
        if (reference.isLocal() && ((FileResource) reference.getLocalResource()).hasData()) {
            return ((FileResource) reference.getLocalResource()).getData();
        }
        return repositoryService.getResourceData(context, reference.getTargetURI()).getData();
    }

    /**
     * The report library's view of the repository: a resource the report names by its repository URI, as a stream.
     */
    private class HostRepository implements net.sf.jasperreports.repo.RepositoryService {
        private final ExecutionContext context;

        HostRepository(ExecutionContext context) {
            this.context = context;
        }

        @Override
        public net.sf.jasperreports.repo.Resource getResource(String uri) {
            return getResource(uri, InputStreamResource.class);
        }

        @Override
        public void saveResource(String uri, net.sf.jasperreports.repo.Resource resource) {
            throw new UnsupportedOperationException();
        }

        @Override
        public <K extends net.sf.jasperreports.repo.Resource> K getResource(String uri, Class<K> resourceType) {
            if (uri == null || !uri.startsWith("/") || !resourceType.isAssignableFrom(InputStreamResource.class)
                    || !(repositoryService.getResource(context, uri) instanceof FileResource)) {
                return null;
            }
            InputStreamResource resource = new InputStreamResource();
            resource.setInputStream(new ByteArrayInputStream(repositoryService.getResourceData(context, uri).getData()));
            return resourceType.cast(resource);
        }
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
