/*
 * Extends the base report loading service so that Ad Hoc views come back with their runtime field
 * metadata built, and so that input controls on domain-language queries get their sources
 * resolved. Both getFinalResource overloads call the superclass first. When the result is an
 * AdhocDataView that has a state but no metadata yet, they call initMetadata, so repeated loads of
 * the same object skip the factory. resolveInputControlSources runs the inherited resolution first
 * and then fills only what is still unresolved. It does this with a schema and factory that the
 * data source service writes into a parameter map. Spring injects the collaborators, and the
 * setter overrides only attach injection annotations to the inherited setters.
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
 * Report loading service that initializes the runtime metadata of loaded Ad Hoc views
 * and resolves input control sources of domain queries.
 * 
 */
@Service("adhocViewLoadingService")
public class AdHocViewReportLoadingService extends ReportLoadingService {
	private final static Log log = LogFactory.getLog(AdHocViewReportLoadingService.class);
	
	@Resource(name="adhocMetadataFactory")
	protected IAdhocMetadataFactory metadataFactory;
	@Resource
	protected EngineService engineService;
	@Autowired
	protected BeanFactory beanFactory;

	/**
	 * Overridden only so the container injects the bean named by the bean.repositoryService
	 * property; the value goes straight to the superclass, as with the other setters below.
	 */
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
     * The value is read from the reportLoadingService bean's own property, so both services use
     * the same label key prefix.
     */
    @Override
    @Value("#{reportLoadingService.reportParameterLabelKeyPrefix}")
    public void setReportParameterLabelKeyPrefix(String reportParameterLabelKeyPrefix) {
        super.setReportParameterLabelKeyPrefix(reportParameterLabelKeyPrefix);
    }
	
	@Override
	public <T extends com.brirenex.jasperserver.api.metadata.common.domain.Resource> T getFinalResource(ExecutionContext context, T res) {
		T resource = super.getFinalResource(context, res);
		if (resource instanceof AdhocDataView) {
			AdhocDataView view = (AdhocDataView)resource;
			// A null state means there is nothing to attach metadata to, and non-null metadata
			// means the view was already initialized; either way the factory is not called.
			if (view.getAdhocState() != null && view.getAdhocMetadata() == null) {
				initMetadata(context, view);
			}
		}
		return resource;
	}
	
	/**
	 * Applies the same check for resources reached through a reference, so views loaded either way
	 * get metadata.
	 */
	@Override
	public <T extends com.brirenex.jasperserver.api.metadata.common.domain.Resource> T getFinalResource(ExecutionContext context, ResourceReference res, Class<T> type) {
		T resource = super.getFinalResource(context, res, type);
		if (resource instanceof AdhocDataView) {
			AdhocDataView view = (AdhocDataView)resource;
			if (view.getAdhocState() != null && view.getAdhocMetadata() == null) {
				initMetadata(context, view);
			}
		}
		return resource;
	}
	
	@Override
	protected void resolveInputControlSources(ExecutionContext context, InputControl inputControl, Query query, InputControlsContainer container) {
		super.resolveInputControlSources(context, inputControl, query, container);
		
		// The check runs after the superclass has had its turn, so only domain queries with
		// sources still unresolved reach the semantic layer; a null query skips it.
		if (query != null && "domain".equals(query.getLanguage()) && SrcSets.hasUnresolved(inputControl.getSources())) {
			// The query's own data source takes precedence; the container's is used only when the
			// query has none.
			ResourceReference dataSource = query.getDataSource() == null ? container.getDataSource() : query.getDataSource();
		
			// The cast assumes the reference resolves to a ReportDataSource; any other resource
			// type throws ClassCastException here.
			ReportDataSource reportDataSource = (ReportDataSource) getFinalResource(context, dataSource,
					com.brirenex.jasperserver.api.metadata.common.domain.Resource.class);
            // The map starts empty and is filled by setReportParameterValues; the slSchema and
            // slFactory entries are read from it afterwards.
            Map<?, ?> parameters = new HashMap<String, Object>();
    		ReportDataSourceService dataSourceService = engineService.createDataSourceService(reportDataSource);
    		dataSourceService.setReportParameterValues(parameters);
            SchemaImpl schema = (SchemaImpl) parameters.get("slSchema");
            SemanticLayerFactory slFactory = (SemanticLayerFactory) parameters.get("slFactory");

            // If the data source service put no schema into the map, the sources are left
            // unresolved without an error.
            if (schema != null) {
                // Fields are looked up against the schema using the query text.
                DomainQueryFieldsLookup queryFieldsLookup = new DomainQueryFieldsLookup(schema, query.getSql(), slFactory);
                ReferenceDescriptorSourcesResolver resolver = new DomainQueryInputControlsResolver(schema, queryFieldsLookup);
                resolver.resolveSources(inputControl);
            }
		}
	}
	
	/**
	 * Builds metadata for the locale and time zone bound to the current thread and stores it as
	 * the field manager of the view's state. Callers must ensure getAdhocState is non-null.
	 */
	protected <T extends com.brirenex.jasperserver.api.metadata.common.domain.Resource> void initMetadata(ExecutionContext context, AdhocDataView resource) {
		AdhocDataView dataView = (AdhocDataView)resource;
		try {
			AdhocMetadata metadata = metadataFactory.getRuntimeDataViewMetadata(dataView, 
					LocaleContextHolder.getLocale(), TimeZoneContextHolder.getTimeZone());
			dataView.getAdhocState().setFieldManager(metadata);
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			throw new JSExceptionWrapper(e);
		}
	}

}
