/*
 * Stand-in for com.brirenex.jasperserver.api.engine.jasperreports.service.impl.EngineServiceImpl,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.api.engine.jasperreports.service.impl;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.AbstractMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;

import com.brirenex.jasperserver.api.JSException;
import com.brirenex.jasperserver.api.JSExceptionWrapper;
import com.brirenex.jasperserver.api.common.domain.ExecutionContext;
import com.brirenex.jasperserver.api.common.domain.impl.ExecutionContextImpl;
import com.brirenex.jasperserver.api.engine.common.domain.Request;
import com.brirenex.jasperserver.api.engine.common.domain.Result;
import com.brirenex.jasperserver.api.engine.common.service.EngineService;
import com.brirenex.jasperserver.api.engine.common.service.IQueryManipulator;
import com.brirenex.jasperserver.api.engine.common.service.ReportInputControlsInformation;
import com.brirenex.jasperserver.api.engine.common.service.SecurityContextProvider;
import com.brirenex.jasperserver.api.engine.jasperreports.domain.impl.ReportExecutionListener;
import com.brirenex.jasperserver.api.engine.jasperreports.domain.impl.ReportUnitRequest;
import com.brirenex.jasperserver.api.engine.jasperreports.domain.impl.ReportUnitRequestBase;
import com.brirenex.jasperserver.api.engine.jasperreports.domain.impl.ReportUnitResult;
import com.brirenex.jasperserver.api.engine.jasperreports.service.InputControlsInfoExtractor;
import com.brirenex.jasperserver.api.engine.jasperreports.util.DataSourceServiceFactory;
import com.brirenex.jasperserver.api.engine.jasperreports.util.ProtectionDomainProvider;
import com.brirenex.jasperserver.api.engine.jasperreports.util.RepositoryResourceClassLoader;
import com.brirenex.jasperserver.api.engine.jasperreports.util.RepositoryResourceKey;
import com.brirenex.jasperserver.api.metadata.common.domain.FileResource;
import com.brirenex.jasperserver.api.metadata.common.domain.InputControl;
import com.brirenex.jasperserver.api.metadata.common.domain.InputControlsContainer;
import com.brirenex.jasperserver.api.metadata.common.domain.Resource;
import com.brirenex.jasperserver.api.metadata.common.domain.ResourceContainer;
import com.brirenex.jasperserver.api.metadata.common.domain.ResourceReference;
import com.brirenex.jasperserver.api.metadata.common.service.RepositoryCache;
import com.brirenex.jasperserver.api.metadata.common.service.RepositoryService;
import com.brirenex.jasperserver.api.metadata.jasperreports.domain.CustomDomainMetaData;
import com.brirenex.jasperserver.api.metadata.jasperreports.domain.CustomReportDataSource;
import com.brirenex.jasperserver.api.metadata.jasperreports.domain.ReportDataSource;
import com.brirenex.jasperserver.api.metadata.jasperreports.domain.ReportUnit;
import com.brirenex.jasperserver.api.metadata.jasperreports.service.ReportDataSourceService;
import com.brirenex.jasperserver.api.metadata.jasperreports.service.ReportDataSourceServiceFactory;

import net.sf.jasperreports.data.cache.CachedDataset;
import net.sf.jasperreports.data.cache.DataSnapshot;
import net.sf.jasperreports.data.cache.DataSnapshotException;
import net.sf.jasperreports.engine.DefaultJasperReportsContext;
import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.JRDataset;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRParameter;
import net.sf.jasperreports.engine.fill.FillDatasetPosition;
import net.sf.jasperreports.engine.fill.JRParameterDefaultValuesEvaluator;
import net.sf.jasperreports.engine.util.DigestUtils;
import net.sf.jasperreports.engine.JRVirtualizer;
import net.sf.jasperreports.engine.JasperCompileManager;
import net.sf.jasperreports.engine.JasperFillManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.JasperReport;
import net.sf.jasperreports.engine.JasperReportsContext;
import net.sf.jasperreports.web.servlets.JasperPrintAccessor;
import net.sf.jasperreports.web.servlets.SimpleJasperPrintAccessor;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.context.MessageSource;

/**
 * Runs report unit requests on the calling thread. execute reads the unit from the repository,
 * compiles its main JRXML with JasperReports (kept per file URI and SHA-256 digest of the
 * content), adds the contributors' data parameters, lets the data source's service put its values
 * among the parameters, then fills the report and wraps the print in a ReportUnitResult. Input
 * control information pairs each control with the report parameter of the same name and its
 * evaluated default value, with the thread's repository context and class loader set around the
 * work and restored in finally. The audit, cancellation, listener and built-in parameter hooks do
 * nothing here.
 */
public class EngineServiceImpl implements EngineService {

    protected static final Log log = LogFactory.getLog(EngineServiceImpl.class);

    protected RepositoryService repository;
    protected InputControlsInfoExtractor inputControlsInfoExtractor;
    private RepositoryContextManager repositoryContextManager;
    private SecurityContextProvider securityContextProvider;
    private List builtInParameterProviders;
    private DataSourceServiceFactory dataSourceServiceFactories;
    private ProtectionDomainProvider reportJarsProtectionDomainProvider;
    private RepositoryCache compiledReportsCache;
    private IQueryManipulator queryManipulator;
    private List<ReportDataParameterContributor> dataParameterContributors;
    private DataSnapshotServiceImpl dataSnapshotService;

    /**
     * Holds the thread's context class loader from before a report ran, for revert().
     */
    public static class OrigContextClassLoader {
        private final ClassLoader classLoader;

        public OrigContextClassLoader(ClassLoader classLoader) {
            this.classLoader = classLoader;
        }

        public ClassLoader getClassLoader() {
            return classLoader;
        }
    }

    public interface ReportExecutionCancelable {
        boolean cancel(String requestId);
    }

    public interface ReportFiller {
        void fillReport(JasperReport report, Map parameters, JRDataSource dataSource) throws JRException;

        JasperPrintAccessor getResult() throws JRException;
    }

    /**
     * Fills on the calling thread through the report library.
     */
    public static class SynchronousReportFiller implements ReportFiller {
        private final EngineServiceImpl engineService;
        private JasperPrint jasperPrint;

        public SynchronousReportFiller(EngineServiceImpl engineService) {
            this.engineService = engineService;
        }

        /**
         * Without a data source, the report's query runs on the connection among the parameters.
         */
        public void fillReport(JasperReport report, Map parameters, JRDataSource dataSource) throws JRException {
            JasperFillManager fillManager = JasperFillManager.getInstance(engineService.getJasperReportsContext());
            jasperPrint = dataSource == null ? fillManager.fill(report, parameters) : fillManager.fill(report, parameters, dataSource);
        }

        public JasperPrintAccessor getResult() throws JRException {
            return new SimpleJasperPrintAccessor(jasperPrint);
        }
    }

    public static abstract class ReportRunnable implements Runnable {
        protected final EngineServiceImpl engineService;
        protected final ReportUnitRequestBase request;
        protected final ReportFiller filler;
        protected final ReportExecutionListener executionListener;

        protected ReportRunnable(EngineServiceImpl engineService, ReportUnitRequestBase request,
                ReportFiller filler, ReportExecutionListener executionListener) {
            this.engineService = engineService;
            this.request = request;
            this.filler = filler;
            this.executionListener = executionListener;
        }

        public void run() {
            boolean success = false;
            executionListener.start();
            try {
                runReport();
                success = true;
            } catch (Exception e) {
                throw new JSException(e);
            } finally {
                executionListener.end(success);
            }
        }

        protected abstract void runReport() throws Exception;
    }

    public static ExecutionContext getRuntimeExecutionContext(ExecutionContext context) {
        return ExecutionContextImpl.getRuntimeExecutionContext(context);
    }

    public ExecutionContext getRuntimeExecutionContext() {
        return ExecutionContextImpl.getRuntimeExecutionContext();
    }

    public void afterPropertiesSet() throws Exception {
    }

    public void release() {
    }

    public RepositoryService getRepositoryService() {
        return repository;
    }

    public void setRepositoryService(RepositoryService repository) {
        this.repository = repository;
    }

    public InputControlsInfoExtractor getInputControlsInfoExtractor() {
        return inputControlsInfoExtractor;
    }

    public void setInputControlsInfoExtractor(InputControlsInfoExtractor inputControlsInfoExtractor) {
        this.inputControlsInfoExtractor = inputControlsInfoExtractor;
    }

    public RepositoryContextManager getRepositoryContextManager() {
        return repositoryContextManager;
    }

    public void setRepositoryContextManager(RepositoryContextManager repositoryContextManager) {
        this.repositoryContextManager = repositoryContextManager;
    }

    public SecurityContextProvider getSecurityContextProvider() {
        return securityContextProvider;
    }

    public void setSecurityContextProvider(SecurityContextProvider securityContextProvider) {
        this.securityContextProvider = securityContextProvider;
    }

    public List getBuiltInParameterProviders() {
        return builtInParameterProviders;
    }

    public void setBuiltInParameterProviders(List builtInParameterProviders) {
        this.builtInParameterProviders = builtInParameterProviders;
    }

    public DataSourceServiceFactory getDataSourceServiceFactories() {
        return dataSourceServiceFactories;
    }

    public void setDataSourceServiceFactories(DataSourceServiceFactory dataSourceServiceFactories) {
        this.dataSourceServiceFactories = dataSourceServiceFactories;
    }

    public ProtectionDomainProvider getReportJarsProtectionDomainProvider() {
        return reportJarsProtectionDomainProvider;
    }

    public void setReportJarsProtectionDomainProvider(ProtectionDomainProvider reportJarsProtectionDomainProvider) {
        this.reportJarsProtectionDomainProvider = reportJarsProtectionDomainProvider;
    }

    public RepositoryCache getCompiledReportsCache() {
        return compiledReportsCache;
    }

    public void setCompiledReportsCache(RepositoryCache compiledReportsCache) {
        this.compiledReportsCache = compiledReportsCache;
    }

    public IQueryManipulator getQueryManipulator() {
        return queryManipulator;
    }

    public void setQueryManipulator(IQueryManipulator queryManipulator) {
        this.queryManipulator = queryManipulator;
    }

    public void setDataParameterContributors(List<ReportDataParameterContributor> dataParameterContributors) {
        this.dataParameterContributors = dataParameterContributors;
    }

    public JasperReportsContext getJasperReportsContext() {
        return DefaultJasperReportsContext.getInstance();
    }

    /**
     * A report unit request: the unit is read from the repository, its main JRXML compiled, the service of its data
     * source puts the connection (or data source) among the parameters, and the report is filled on this thread.
     */
    public Result execute(ExecutionContext context, Request request) {
        if (!(request instanceof ReportUnitRequest)) {
            throw new JSException("jsexception.unknown.request.type", new Object[] {request == null ? null : request.getClass().getName()});
        }
        final ReportUnitRequest reportUnitRequest = (ReportUnitRequest) request;
        final ReportUnit reportUnit = (ReportUnit) getRepositoryResource(context, reportUnitRequest.getReportUnitUri(), ReportUnit.class);
        startExecution(reportUnitRequest);
        try {
            final ReportFiller filler = createReportFiller(reportUnitRequest.isAsynchronous());
            ReportExecutionListener executionListener = createReportExecutionListener(reportUnitRequest);
            executionListener.init();
            getReportExecutor(reportUnitRequest.isAsynchronous()).execute(new ReportRunnable(this, reportUnitRequest, filler, executionListener) {
                protected void runReport() throws Exception {
                    fillReport(context, reportUnitRequest, reportUnit, filler);
                }
            });
            Map parameters = reportUnitRequest.getReportParameters();
            JRVirtualizer virtualizer = parameters == null ? null : (JRVirtualizer) parameters.get(JRParameter.REPORT_VIRTUALIZER);
            ReportUnitResult result = new ReportUnitResult(reportUnit.getURIString(), filler.getResult(), virtualizer);
            result.setRequestId(reportUnitRequest.getId());
            return result;
        } catch (JRException e) {
            throw new JSExceptionWrapper(e);
        } finally {
            endExecution(reportUnitRequest);
        }
    }

    protected void fillReport(ExecutionContext context, ReportUnitRequest request, ReportUnit reportUnit, ReportFiller filler) throws JRException {
        JasperReport report = getJasperReport(context, request, reportUnit, false);
        Map parameters = getReportParameters(context, report, request.getReportParameters());
        if (request.getReportContext() != null) {
            parameters.put(JRParameter.REPORT_CONTEXT, request.getReportContext());
        }
        parameters.putAll(getReportDataParameters(context, request, reportUnit, report));
        ReportDataSource dataSource = getReportDataSource(context, reportUnit);
        ReportDataSourceService dataSourceService = dataSource == null ? null : createDataSourceService(dataSource);
        try {
            if (dataSourceService != null) {
                dataSourceService.setReportParameterValues(parameters);
            }
            filler.fillReport(report, parameters, (JRDataSource) parameters.get(JRParameter.REPORT_DATA_SOURCE));
        } finally {
            if (dataSourceService != null) {
                dataSourceService.closeConnection();
            }
        }
    }

    /**
     * The parameters the report's data is made with (an ad hoc report's chart type and table form among them).
     */
    protected Map getReportDataParameters(ExecutionContext context, ReportUnitRequestBase request, ReportUnit reportUnit,
            JasperReport report) {
        ReportDataParameters dataParameters = new ReportDataParameters();
        if (dataParameterContributors != null) {
            for (ReportDataParameterContributor contributor : dataParameterContributors) {
                contributor.addDataParameters(context, request, reportUnit, report, dataParameters);
            }
        }
        return dataParameters.getReportParameters();
    }

    /**
     * The unit's own data source when it is one (an ad hoc view among them, whose service gives the view's data),
     * else the data source the unit's query runs on.
     */
    protected ReportDataSource getReportDataSource(ExecutionContext context, ReportUnit reportUnit) {
        Resource dataSource = getFinalResource(context, reportUnit.getDataSource(), Resource.class);
        return dataSource instanceof ReportDataSource ? (ReportDataSource) dataSource : getQueryDataSource(context, reportUnit.getDataSource(), null);
    }

    /**
     * The data source the report's query runs on: the given reference, else the default one.
     */
    protected ReportDataSource getQueryDataSource(ExecutionContext context, ResourceReference dataSourceReference, ResourceReference defaultDataSourceReference) {
        return getFinalResource(context, dataSourceReference != null ? dataSourceReference : defaultDataSourceReference, ReportDataSource.class);
    }

    /**
     * The service comes from the factory that serves the data source's type.
     */
    public ReportDataSourceService createDataSourceService(ReportDataSource dataSource) {
        Object factory = dataSourceServiceFactories == null ? null : dataSourceServiceFactories.getBean(dataSource.getClass());
        if (!(factory instanceof ReportDataSourceServiceFactory)) {
            throw new JSException("jsexception.no.data.source.service.factory", new Object[] {dataSource.getClass().getName()});
        }
        return ((ReportDataSourceServiceFactory) factory).createService(dataSource);
    }

    public CustomDomainMetaData getMetaDataFromConnector(CustomReportDataSource dataSource) {
        throw new UnsupportedOperationException("EngineServiceImpl.getMetaDataFromConnector");
    }

    public JasperReport getMainJasperReport(ExecutionContext context, String reportUnitURI) {
        return getMainJasperReport(context, (InputControlsContainer) getRepositoryResource(context, reportUnitURI, InputControlsContainer.class));
    }

    public JasperReport getMainJasperReport(ExecutionContext context, InputControlsContainer container) {
        return getJasperReport(context, (ReportUnit) container, false);
    }

    public ReportInputControlsInformation getReportInputControlsInformation(ExecutionContext context, String reportURI, Map initialParameters) {
        return getReportInputControlsInformation(context,
                (InputControlsContainer) getRepositoryResource(context, reportURI, InputControlsContainer.class), initialParameters);
    }

    public ReportInputControlsInformation getReportInputControlsInformation(ExecutionContext context, InputControlsContainer icContainer, Map initialParameters) {
        // the default values are evaluated with the report's own resources (its bundles) at hand
        RepositoryContextHandle repositoryContext = setThreadRepositoryContext(context, (ReportUnit) icContainer, icContainer.getURIString());
        OrigContextClassLoader origContext = setContextClassLoader(context, (ReportUnit) icContainer, false, repositoryContext);
        try {
            return getReportInputControlsInformation(context, getMainJasperReport(context, icContainer),
                    icContainer.getInputControls(), initialParameters, null);
        } catch (JRException e) {
            throw new JSExceptionWrapper(e);
        } finally {
            revert(origContext);
            resetThreadRepositoryContext(repositoryContext);
        }
    }

    /**
     * One entry per input control that names a report parameter: the parameter, the control's label and the
     * parameter's default value, evaluated by the report library over the initial values.
     */
    public ReportInputControlsInformation getReportInputControlsInformation(ExecutionContext context, JasperReport report,
            List<ResourceReference> inputControls, Map initialParameters, MessageSource serverMessageSource) throws JRException {
        Map<String, Object> defaults = JRParameterDefaultValuesEvaluator.evaluateParameterDefaultValues(getJasperReportsContext(),
                report, initialParameters == null ? new HashMap<String, Object>() : initialParameters);
        ReportInputControlsInformationImpl infos = new ReportInputControlsInformationImpl();
        if (inputControls != null) {
            for (ResourceReference reference : inputControls) {
                InputControl control = getFinalResource(context, reference, InputControl.class);
                for (JRParameter parameter : report.getParameters()) {
                    if (control != null && !parameter.isSystemDefined() && parameter.getName().equals(control.getName())) {
                        JasperReportInputControlInformation info = new JasperReportInputControlInformation();
                        info.setReportParameter(parameter);
                        info.setPromptLabel(control.getLabel());
                        info.setDescription(control.getDescription());
                        info.setDefaultValue(defaults.get(parameter.getName()));
                        infos.setInputControlInformation(parameter.getName(), info);
                    }
                }
            }
        }
        return infos;
    }

    /**
     * A report unit with a kept data snapshot offers the values its report was filled with (the parameters recorded
     * for the main dataset) as the controls' defaults; without a snapshot the defaults stay.
     */
    protected void setSnapshotParameterValues(ExecutionContext context, ReportUnit reportUnit, ReportInputControlsInformation infos) {
        DataSnapshot snapshot = dataSnapshotService == null || reportUnit.getDataSnapshotId() == null
                ? null : dataSnapshotService.getDataSnapshot(reportUnit.getDataSnapshotId());
        if (snapshot == null || infos == null) {
            return;
        }
        // The report library keys the main dataset's data by the dataset's UUID and its query's digest.
        JRDataset dataset = getJasperReport(context, reportUnit, false).getMainDataset();
        FillDatasetPosition mainDataset = new FillDatasetPosition(null);
        mainDataset.addAttribute("datasetUUID", dataset.getUUID());
        if (dataset.getQuery() != null) {
            mainDataset.addAttribute("queryMD5", DigestUtils.instance().md5(dataset.getQuery().getText()));
        }
        if (!snapshot.hasCachedData(mainDataset)) {
            return;
        }
        try {
            CachedDataset data = snapshot.getCachedData(mainDataset);
            for (String name : infos.getControlNames()) {
                if (data.hasParameter(name)) {
                    infos.getInputControlInformation(name).setDefaultValue(data.getParameterValue(name));
                }
            }
        } catch (DataSnapshotException e) {
            throw new JSExceptionWrapper(e);
        }
    }

    public void setDataSnapshotService(DataSnapshotServiceImpl dataSnapshotService) {
        this.dataSnapshotService = dataSnapshotService;
    }

    public Resource getRepositoryResource(ExecutionContext context, String uri, Class type) {
        Resource resource = repository.getResource(context, uri, type);
        if (resource == null) {
            throw new JSException("jsexception.resource.does.not.exist", new Object[] {uri});
        }
        return resource;
    }

    /**
     * A local resource is the one held by the reference; otherwise the repository's resource at its URI.
     */
    public <T> T getFinalResource(ExecutionContext context, ResourceReference reference, Class<T> type) {
        if (reference == null) {
            return null;
        }
        Resource resource = reference.isLocal() ? reference.getLocalResource()
                : repository.getResource(context, reference.getReferenceURI(), type);
        return type.cast(resource);
    }

    public FileResource getFinalFileResource(ExecutionContext context, ResourceReference reference) {
        FileResource resource = getFinalResource(context, reference, FileResource.class);
        while (resource != null && resource.isReference()) {
            resource = (FileResource) repository.getResource(context, resource.getReferenceURI(), FileResource.class);
        }
        return resource;
    }

    public byte[] getFileResourceData(ExecutionContext context, FileResource resource) {
        if (resource.hasData()) {
            return resource.getData();
        }
        String uri = resource.isReference() ? resource.getReferenceURI() : resource.getURIString();
        return repository.getResourceData(context, uri).getData();
    }

    public InputStream getFileResourceDataStream(ExecutionContext context, FileResource resource) {
        return new ByteArrayInputStream(getFileResourceData(context, resource));
    }

    /**
     * The report unit's main JRXML, compiled by the report library once per file and content: compiled again, a JRXML
     * without UUIDs would get new ones, and a kept data snapshot, keyed by the dataset's UUID, would not be found.
     */
    protected JasperReport getJasperReport(ExecutionContext context, ReportUnit reportUnit, boolean inMemoryUnit) {
        FileResource jrxml = getFinalFileResource(context, reportUnit.getMainReport());
        if (jrxml == null) {
            throw new JSException("jsexception.no.main.report", new Object[] {reportUnit.getURIString()});
        }
        byte[] data = getFileResourceData(context, jrxml);
        String digest = DigestUtils.instance().sha256(new String(data, StandardCharsets.UTF_8));
        Map.Entry<String, JasperReport> compiled = compiledReports.get(jrxml.getURIString());
        if (compiled != null && compiled.getKey().equals(digest)) {
            return compiled.getValue();
        }
        try {
            JasperReport report = JasperCompileManager.getInstance(getJasperReportsContext()).compile(new ByteArrayInputStream(data));
            compiledReports.put(jrxml.getURIString(), new AbstractMap.SimpleImmutableEntry<String, JasperReport>(digest, report));
            return report;
        } catch (JRException e) {
            throw new JSExceptionWrapper(e);
        }
    }

    /** By the JRXML file's URI: the digest of the content compiled, and the compiled report. */
    private final Map<String, Map.Entry<String, JasperReport>> compiledReports = new ConcurrentHashMap<String, Map.Entry<String, JasperReport>>();

    protected JasperReport getJasperReport(ExecutionContext context, ReportUnitRequestBase request, ReportUnit reportUnit, boolean inMemoryUnit) {
        return getJasperReport(context, reportUnit, inMemoryUnit);
    }

    /**
     * A copy of the request's values, which the fill adds to.
     */
    protected Map getReportParameters(ExecutionContext context, JasperReport report, Map parameters) {
        return parameters == null ? new HashMap() : new HashMap(parameters);
    }

    /**
     * Built-in values come from the built-in parameter providers; this stand-in registers none, so none is added.
     */
    public void setBuiltinParameters(ExecutionContext context, boolean onlyExistingParameters, JRParameter[] parameters,
            Map parameterValues, List additionalParameters) {
    }

    public Map<String, Object> getResolvedBuiltinParameterValues(ExecutionContext context, JRParameter[] parameters) {
        throw new UnsupportedOperationException("EngineServiceImpl.getResolvedBuiltinParameterValues");
    }

    public RepositoryContextHandle setThreadRepositoryContext(ExecutionContext context, ResourceContainer container, String contextURI) {
        return repositoryContextManager.setRepositoryContext(context, contextURI, container);
    }

    public void resetThreadRepositoryContext(RepositoryContextHandle handle) {
        if (handle != null) {
            handle.unset();
        }
    }

    /**
     * Makes the thread's class loader one that also serves the container's file resources by name (its resource
     * bundles), and gives back the one it had; report jars from the repository are not added.
     */
    protected OrigContextClassLoader setContextClassLoader(ExecutionContext context, ResourceContainer container,
            boolean inMemoryUnit, RepositoryContextHandle repositoryContextHandle) {
        Map<String, RepositoryResourceKey> resources = new HashMap<String, RepositoryResourceKey>();
        if (container.getResources() != null) {
            for (ResourceReference reference : container.getResources()) {
                FileResource file = getFinalResource(context, reference, FileResource.class);
                resources.put(file.getName(), new RepositoryResourceKey(file));
            }
        }
        OrigContextClassLoader origContext = new OrigContextClassLoader(Thread.currentThread().getContextClassLoader());
        Thread.currentThread().setContextClassLoader(new RepositoryResourceClassLoader(origContext.getClassLoader(), resources, inMemoryUnit));
        return origContext;
    }

    protected OrigContextClassLoader setContextClassLoader(ExecutionContext context, ResourceContainer container, boolean inMemoryUnit) {
        return setContextClassLoader(context, container, inMemoryUnit, null);
    }

    protected void revert(OrigContextClassLoader origContext) {
        if (origContext != null) {
            Thread.currentThread().setContextClassLoader(origContext.getClassLoader());
        }
    }

    /**
     * The run's audit event is not kept by this stand-in.
     */
    protected void addReportUnitToAuditEvent(String reportUnitURI) {
    }

    protected void addReportUnitToAuditEvent(ReportUnit reportUnit) {
        addReportUnitToAuditEvent(reportUnit.getURIString());
    }

    protected void addPropertyToAuditEvent(String name, Object value) {
    }

    protected void startExecution(ReportUnitRequestBase request) {
        request.setStartTime(System.currentTimeMillis());
    }

    protected void endExecution(ReportUnitRequestBase request) {
    }

    /**
     * Reports fill on the calling thread, asynchronous requests too.
     */
    protected ReportFiller createReportFiller(boolean asynchronous) {
        return new SynchronousReportFiller(this);
    }

    protected Executor getReportExecutor(boolean asynchronous) {
        return new Executor() {
            public void execute(Runnable command) {
                command.run();
            }
        };
    }

    protected ReportExecutionListener createReportExecutionListener(ReportUnitRequestBase request) {
        return new ReportExecutionListener() {
            public void init() {
            }

            public void start() {
            }

            public void end(boolean success) {
            }
        };
    }

    /**
     * Reports run on the calling thread: the execution is the thread's.
     */
    protected String currentExecutionId() {
        return Thread.currentThread().getName();
    }

    /**
     * This host takes no requests to cancel a running report, so a run is never canceled.
     */
    protected void checkRequestCanceled() {
    }

    protected void setExecutionCancelable(ReportExecutionCancelable cancelable) {
        executionCancelable.set(cancelable);
    }

    protected void clearExecutionCancelable() {
        executionCancelable.remove();
    }

    private final ThreadLocal<ReportExecutionCancelable> executionCancelable = new ThreadLocal<ReportExecutionCancelable>();
}
