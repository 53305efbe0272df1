/*
 * Stand-in for com.brirenex.jasperserver.api.engine.jasperreports.service.impl.ReportLoadingService,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.api.engine.jasperreports.service.impl;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.brirenex.jasperserver.api.JSExceptionWrapper;
import com.brirenex.jasperserver.api.common.domain.ExecutionContext;
import com.brirenex.jasperserver.api.metadata.common.domain.FileResource;
import com.brirenex.jasperserver.api.metadata.common.domain.InputControl;
import com.brirenex.jasperserver.api.metadata.common.domain.InputControlsContainer;
import com.brirenex.jasperserver.api.metadata.common.domain.Query;
import com.brirenex.jasperserver.api.metadata.common.domain.Resource;
import com.brirenex.jasperserver.api.metadata.common.domain.ResourceReference;
import com.brirenex.jasperserver.api.metadata.common.domain.SourceDescriptor;
import com.brirenex.jasperserver.api.metadata.common.service.RepositoryCache;
import com.brirenex.jasperserver.api.metadata.common.service.RepositoryCacheableItem;
import com.brirenex.jasperserver.api.metadata.common.service.RepositoryService;
import com.brirenex.jasperserver.war.cascade.token.FilterResolver;

import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JasperCompileManager;
import net.sf.jasperreports.engine.JasperReport;

public class ReportLoadingService {

    private RepositoryService repositoryService;
    private RepositoryCache compiledReportsCache;
    private RepositoryCacheableItem cacheableCompiledReports;
    private RepositoryContextManager repositoryContextManager;
    private List builtInParameterProviders;
    private String reportParameterLabelKeyPrefix;
    private FilterResolver filterResolver;

    public RepositoryService getRepositoryService() {
        return repositoryService;
    }

    public void setRepositoryService(RepositoryService repository) {
        this.repositoryService = repository;
    }

    public RepositoryCache getCompiledReportsCache() {
        return compiledReportsCache;
    }

    public void setCompiledReportsCache(RepositoryCache compiledReportsCache) {
        this.compiledReportsCache = compiledReportsCache;
    }

    public RepositoryCacheableItem getCacheableCompiledReports() {
        return cacheableCompiledReports;
    }

    public void setCacheableCompiledReports(RepositoryCacheableItem cacheableCompiledReports) {
        this.cacheableCompiledReports = cacheableCompiledReports;
    }

    public RepositoryContextManager getRepositoryContextManager() {
        return repositoryContextManager;
    }

    public void setRepositoryContextManager(RepositoryContextManager repositoryContextManager) {
        this.repositoryContextManager = repositoryContextManager;
    }

    public List getBuiltInParameterProviders() {
        return builtInParameterProviders;
    }

    public void setBuiltInParameterProviders(List builtInParameterProviders) {
        this.builtInParameterProviders = builtInParameterProviders;
    }

    public String getReportParameterLabelKeyPrefix() {
        return reportParameterLabelKeyPrefix;
    }

    public void setReportParameterLabelKeyPrefix(String reportParameterLabelKeyPrefix) {
        this.reportParameterLabelKeyPrefix = reportParameterLabelKeyPrefix;
    }

    /**
     * The parameters a control's query names ($P{name}, a domain query's filter), for the control's sources.
     */
    public void setFilterResolver(FilterResolver filterResolver) {
        this.filterResolver = filterResolver;
    }

    /**
     * A resource given as it is: it is already the final one.
     */
    public <T extends Resource> T getFinalResource(ExecutionContext context, T res) {
        return res;
    }

    /**
     * A local resource is the one the reference holds; otherwise the repository's resource at its URI.
     */
    public <T extends Resource> T getFinalResource(ExecutionContext context, ResourceReference res, Class<T> type) {
        return type.cast(res.isLocal() ? res.getLocalResource() : repositoryService.getResource(context, res.getReferenceURI(), type));
    }

    /**
     * The JRXML compiled: the file's own data, or the data the repository keeps for it.
     */
    public JasperReport getJasperReport(ExecutionContext context, FileResource jrxml, boolean inMemoryUnit) {
        byte[] data = jrxml.hasData() ? jrxml.getData() : repositoryService.getResourceData(context, jrxml.getURIString()).getData();
        try {
            return JasperCompileManager.compileReport(new ByteArrayInputStream(data));
        } catch (JRException e) {
            throw new JSExceptionWrapper(e);
        }
    }

    /**
     * A copy of the given values; no built-in parameter provider is registered, so none is added.
     */
    public Map getReportParameters(ExecutionContext context, JasperReport report, Map parameters) {
        return parameters == null ? new HashMap() : new HashMap(parameters);
    }

    public List<InputControl> getInputControls(ExecutionContext context, InputControlsContainer container) {
        return getInputControls(context, container, null);
    }

    /**
     * The container's input controls: local ones as they are, the others read from the repository; the sources of
     * each control whose values a query gives are resolved.
     */
    public List<InputControl> getInputControls(ExecutionContext context, InputControlsContainer container, Map initialParameters) {
        List<InputControl> controls = new ArrayList<InputControl>();
        List<ResourceReference> references = container == null ? null : container.getInputControls();
        if (references != null) {
            for (ResourceReference reference : references) {
                InputControl control = (InputControl) (reference.isLocal() ? reference.getLocalResource()
                        : repositoryService.getResource(context, reference.getReferenceURI(), InputControl.class));
                if (control.getQuery() != null) {
                    resolveInputControlSources(context, control, getFinalResource(context, control.getQuery(), Query.class), container);
                }
                controls.add(control);
            }
        }
        return controls;
    }

    /**
     * The control's sources: its own (its name, left unresolved) and, resolved, each control of the container
     * whose parameter its query names.
     */
    protected void resolveInputControlSources(ExecutionContext context, InputControl inputControl, Query query, InputControlsContainer container) {
        inputControl.checkSources();
        if (filterResolver == null) {
            return;
        }
        Set<String> parameters = filterResolver.getParameterNames(query.getSql(), null);
        Set<SourceDescriptor> sources = new LinkedHashSet<SourceDescriptor>(inputControl.getSources());
        for (ResourceReference reference : container.getInputControls()) {
            String name = reference.isLocal() ? reference.getLocalResource().getName()
                    : reference.getReferenceURI().substring(reference.getReferenceURI().lastIndexOf('/') + 1);
            if (parameters.contains(name)) {
                sources.add(SourceDescriptor.ofResolved(name));
            }
        }
        inputControl.setSources(sources);
    }
}
