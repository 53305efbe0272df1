/*
 * Stand-in for com.brirenex.jasperserver.api.engine.jasperreports.service.impl.ReportLoadingService,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.api.engine.jasperreports.service.impl;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.brirenex.jasperserver.api.JSExceptionWrapper;
import com.brirenex.jasperserver.api.common.domain.ExecutionContext;
import com.brirenex.jasperserver.api.metadata.common.domain.FileResource;
import com.brirenex.jasperserver.api.metadata.common.domain.InputControl;
import com.brirenex.jasperserver.api.metadata.common.domain.InputControlsContainer;
import com.brirenex.jasperserver.api.metadata.common.domain.Query;
import com.brirenex.jasperserver.api.metadata.common.domain.Resource;
import com.brirenex.jasperserver.api.metadata.common.domain.ResourceReference;
import com.brirenex.jasperserver.api.metadata.common.service.RepositoryCache;
import com.brirenex.jasperserver.api.metadata.common.service.RepositoryCacheableItem;
import com.brirenex.jasperserver.api.metadata.common.service.RepositoryService;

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

    public <T extends Resource> T getFinalResource(ExecutionContext context, T res) {
        throw new UnsupportedOperationException("ReportLoadingService.getFinalResource");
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
     * The container's input controls: local ones as they are, the others read from the repository.
     */
    public List<InputControl> getInputControls(ExecutionContext context, InputControlsContainer container, Map initialParameters) {
        List<InputControl> controls = new ArrayList<InputControl>();
        List<ResourceReference> references = container == null ? null : container.getInputControls();
        if (references != null) {
            for (ResourceReference reference : references) {
                controls.add((InputControl) (reference.isLocal() ? reference.getLocalResource()
                        : repositoryService.getResource(context, reference.getReferenceURI(), InputControl.class)));
            }
        }
        return controls;
    }

    protected void resolveInputControlSources(ExecutionContext context, InputControl inputControl, Query query, InputControlsContainer container) {
        throw new UnsupportedOperationException("ReportLoadingService.resolveInputControlSources");
    }
}
