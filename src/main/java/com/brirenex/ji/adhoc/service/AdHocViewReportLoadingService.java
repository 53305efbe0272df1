/*
 * Loads repository resources for ad hoc views and adds two steps to the base report loading. When
 * either getFinalResource overload returns a data view that has state but no metadata, runtime
 * metadata is built and installed as that state's field manager. Input controls on domain queries
 * that the base pass left unresolved are resolved against a semantic layer schema. That schema
 * comes from a parameter map filled by a data source service, which the engine service creates.
 * isDummyReport uses the same loading path, so checking a view can trigger its metadata build
 * first.
 */
package com.brirenex.ji.adhoc.service;

import com.brirenex.commons.adhoc.AdhocMetadata;
import com.brirenex.commons.semantic.ReferenceDescriptorSourcesResolver;
import com.brirenex.commons.semantic.datasource.SemanticLayerFactory;
import com.brirenex.commons.semantic.impl.DomainQueryFieldsLookup;
import com.brirenex.commons.semantic.impl.DomainQueryInputControlsResolver;
import com.brirenex.commons.semantic.impl.SchemaImpl;
import com.brirenex.jasperserver.api.JSExceptionWrapper;
import com.brirenex.jasperserver.api.common.domain.ExecutionContext;
import com.brirenex.jasperserver.api.common.util.TimeZoneContextHolder;
import com.brirenex.jasperserver.api.engine.common.service.EngineService;
import com.brirenex.jasperserver.api.engine.jasperreports.service.impl.ReportLoadingService;
import com.brirenex.jasperserver.api.engine.jasperreports.service.impl.RepositoryContextManager;
import com.brirenex.jasperserver.api.metadata.common.domain.InputControl;
import com.brirenex.jasperserver.api.metadata.common.domain.InputControlsContainer;
import com.brirenex.jasperserver.api.metadata.common.domain.Query;
import com.brirenex.jasperserver.api.metadata.common.domain.ResourceReference;
import com.brirenex.jasperserver.api.metadata.common.domain.util.SrcSets;
import com.brirenex.jasperserver.api.metadata.common.service.RepositoryCache;
import com.brirenex.jasperserver.api.metadata.common.service.RepositoryCacheableItem;
import com.brirenex.jasperserver.api.metadata.common.service.RepositoryService;
import com.brirenex.jasperserver.api.metadata.jasperreports.domain.ReportDataSource;
import com.brirenex.jasperserver.api.metadata.jasperreports.service.ReportDataSourceService;
import com.brirenex.ji.adhoc.AdhocDataView;
import com.brirenex.ji.adhoc.AdhocUnifiedState;
import com.brirenex.ji.adhoc.metadata.IAdhocMetadataFactory;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.BeanFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.stereotype.Service;

/**
 * Setters are overridden only to attach injection by placeholder-named beans; behavior stays the
 * base class's.
 */
@Service("adhocViewLoadingService")
public class AdHocViewReportLoadingService extends ReportLoadingService {

    /**
     * Used only by initMetadata, which logs each failure here before rethrowing it wrapped.
     */
    private static final Log log = LogFactory.getLog(AdHocViewReportLoadingService.class);

    /**
     * Builds the runtime metadata that initMetadata installs on a view's state.
     */
    @Resource(name="adhocMetadataFactory")
    protected IAdhocMetadataFactory metadataFactory;

    /**
     * Creates the data source service whose filled parameter map supplies the semantic layer
     * schema and factory for domain input controls.
     */
    @Resource
    protected EngineService engineService;

    @Autowired
    protected BeanFactory beanFactory;

    @Override
    @Resource(name="${bean.repositoryService}")
    public void setRepositoryService(RepositoryService repository) {
        super.setRepositoryService(repository);
    }

    @Override
    @Resource(name="${bean.engineService.compiledReportsCache}")
    public void setCompiledReportsCache(RepositoryCache compiledReportsCache) {
        super.setCompiledReportsCache(compiledReportsCache);
    }

    @Override
    @Resource(name="${bean.cacheableCompiledReports}")
    public void setCacheableCompiledReports(RepositoryCacheableItem cacheableCompiledReports) {
        super.setCacheableCompiledReports(cacheableCompiledReports);
    }

    @Override
    @Resource(name="${bean.repositoryContextManager}")
    public void setRepositoryContextManager(RepositoryContextManager repositoryContextManager) {
        super.setRepositoryContextManager(repositoryContextManager);
    }

    @Override
    @Resource(name="builtInParameterProviders")
    public void setBuiltInParameterProviders(List builtInParameterProviders) {
        super.setBuiltInParameterProviders(builtInParameterProviders);
    }

    /**
     * The SpEL expression reads the prefix from the reportLoadingService bean, so this service
     * labels parameters with that bean's key prefix rather than a setting of its own.
     */
    @Override
    @Value("#{reportLoadingService.reportParameterLabelKeyPrefix}")
    public void setReportParameterLabelKeyPrefix(String reportParameterLabelKeyPrefix) {
        super.setReportParameterLabelKeyPrefix(reportParameterLabelKeyPrefix);
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T extends com.brirenex.jasperserver.api.metadata.common.domain.Resource> T getFinalResource(ExecutionContext context, T res) {
        // Runtime metadata is attached lazily, only to views that have state but no metadata yet.
        T resource = super.getFinalResource(context, res);
        // A null result fails the instanceof test and is returned as is, like any resource that is
        // not a data view.
        if(resource instanceof AdhocDataView){
            AdhocDataView view = (AdhocDataView)resource;
            if(view.getAdhocState() != null && view.getAdhocMetadata() == null){
                initMetadata(context, view);
            }
        }
        return resource;
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T extends com.brirenex.jasperserver.api.metadata.common.domain.Resource> T getFinalResource(ExecutionContext context, ResourceReference res, Class<T> type) {
        // Same lazy metadata rule as the resource overload.
        T resource = super.getFinalResource(context, res, type);
        // resolveInputControlSources also loads data sources through this overload; they fail this
        // test and pass through with no metadata step.
        if(resource instanceof AdhocDataView){
            AdhocDataView view = (AdhocDataView)resource;
            if(view.getAdhocState() != null && view.getAdhocMetadata() == null){
                initMetadata(context, view);
            }
        }
        return resource;
    }

    @Override
    protected void resolveInputControlSources(ExecutionContext context, InputControl inputControl, Query query, InputControlsContainer container) {
        // Base resolution runs first; the semantic layer only handles sources still unresolved
        // afterwards.
        super.resolveInputControlSources(context, inputControl, query, container);

        // Domain queries: resolve still unresolved input control sources through the semantic layer schema
        if (query != null && "domain".equals(query.getLanguage()) &&
                SrcSets.hasUnresolved(inputControl.getSources())) {

            ResourceReference ref = null;
            // The query's own data source takes precedence over the container's.
            if (query.getDataSource() == null) {
                ref = container.getDataSource();
            } else {
                ref = query.getDataSource();
            }

            // The cast requires the chosen reference to point at a report data source; any other
            // resource type makes it throw ClassCastException.
            ReportDataSource reportDataSource =
                    (ReportDataSource) getFinalResource(context, ref, com.brirenex.jasperserver.api.metadata.common.domain.Resource.class);

            Map<?, ?> parameters = new HashMap();
            ReportDataSourceService dataSourceService = engineService.createDataSourceService(reportDataSource);
            // The data source service fills this map; the schema and factory are read back under
            // "slSchema" and "slFactory". Without a schema the sources stay unresolved.
            dataSourceService.setReportParameterValues(parameters);
            SchemaImpl schema = (SchemaImpl)parameters.get("slSchema");
            SemanticLayerFactory slFactory = (SemanticLayerFactory)parameters.get("slFactory");
            if (schema != null) {
                // The lookup ties the schema and factory to this query's text. The resolver then
                // fills the control's unresolved sources in place, so nothing is returned or
                // stored here.
                DomainQueryFieldsLookup queryFieldsLookup = new DomainQueryFieldsLookup(schema, query.getSql(), slFactory);
                ReferenceDescriptorSourcesResolver resolver = new DomainQueryInputControlsResolver(schema, queryFieldsLookup);
                resolver.resolveSources(inputControl);
            }
        }
    }


    /**
     * Metadata uses the locale and time zone bound to the current thread. Any failure is logged
     * and rethrown wrapped in JSExceptionWrapper.
     */
    protected <T extends com.brirenex.jasperserver.api.metadata.common.domain.Resource> void initMetadata(ExecutionContext context, AdhocDataView resource) {
        try {
            AdhocDataView dataView = resource;

            // The view passed in is both the input the factory reads and the object updated with
            // the result below.
            AdhocMetadata metadata = metadataFactory.getRuntimeDataViewMetadata(
                    dataView,
                    LocaleContextHolder.getLocale(),
                    TimeZoneContextHolder.getTimeZone());


            // Setting the field manager is the only change made to the view, and it needs a
            // non-null state, which both getFinalResource overloads check before calling.
            dataView.getAdhocState().setFieldManager(metadata);

        } catch(Exception e){
            // The full stack is logged before wrapping, and since the method declares no checked
            // exceptions, callers get one unchecked wrapper type for every failure.
            log.error(e.getMessage(), e);
            throw new JSExceptionWrapper(e);
        }
    }

    /**
     * True only for a unified-state view with neither measures nor groups; any other resource or
     * state kind gives false.
     */
    public boolean isDummyReport(ExecutionContext executionContext, ResourceReference reportUri){
        // Loading goes through the overridden overload, so a view that needs metadata has it built
        // first, and a failure there propagates as JSExceptionWrapper instead of returning false.
        com.brirenex.jasperserver.api.metadata.common.domain.Resource resource = getFinalResource(executionContext, reportUri, AdhocDataView.class);
        if(!(resource instanceof AdhocDataView)){
            return false;
        }
        AdhocDataView adhocDataView = (AdhocDataView)resource;
        if(!(adhocDataView.getAdhocState() instanceof AdhocUnifiedState)){
            return false;
        }
        AdhocUnifiedState state = (AdhocUnifiedState)adhocDataView.getAdhocState();
        // For example, a view grouped by one field with no measures has a non-empty group list and
        // gives false; only both lists empty gives true.
        return (state.getMeasures().isEmpty() && state.getGroups().isEmpty());
    }
}
