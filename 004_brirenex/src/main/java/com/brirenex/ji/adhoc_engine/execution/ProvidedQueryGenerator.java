/*
 * Turns a stored ad hoc data view into an AppQuery and tells which query class a data view
 * produces. The URI overload loads the view under the runtime execution context, narrows the
 * exceptions it lets through, and hands the view to the view overload. That overload migrates the
 * view to an AdhocView with the given locale and time zone and keeps only its query.
 * extractProvidedQueryClass resolves the reference, preferring a local resource over the
 * repository, and chooses the class from the view's mode. All collaborators are injected by
 * Spring.
 */
package com.brirenex.ji.adhoc_engine.execution;

import com.brirenex.jasperserver.api.JSProfileAttributeException;
import com.brirenex.jasperserver.api.common.domain.ExecutionContext;
import com.brirenex.jasperserver.api.common.domain.impl.ExecutionContextImpl;
import com.brirenex.jasperserver.api.metadata.common.domain.ResourceReference;
import com.brirenex.jasperserver.api.metadata.common.service.JSDataSourceConnectionFailedException;
import com.brirenex.jasperserver.api.metadata.common.service.JSResourceNotFoundException;
import com.brirenex.jasperserver.api.metadata.common.service.RepositoryService;
import com.brirenex.ji.adhoc.AdhocDataView;
import com.brirenex.ji.adhoc.l10n.AdHocFormattingService;
import com.brirenex.ji.adhoc.service.AdhocDataViewRepositoryService;
import com.brirenex.ji.adhoc_engine.AdhocView;
import com.brirenex.ji.adhoc_engine.datasource.DataSourceLinker;
import com.brirenex.ji.adhoc_engine.migration.converter.AdHocViewMigrationConverter;
import com.brirenex.ji.adhoc_engine.query.AppMultiAxisQuery;
import com.brirenex.ji.adhoc_engine.query.AppMultiLevelQuery;
import com.brirenex.ji.adhoc_engine.query.AppQuery;

import java.util.Locale;
import java.util.TimeZone;

import javax.annotation.Resource;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.stereotype.Service;

/**
 * Service for transform the provided query's definition (adhoc data view resource) into {@link AppQuery}
 */
@Service("providedQueryGenerator")
public class ProvidedQueryGenerator
{

    private static final Log log = LogFactory.getLog(ProvidedQueryGenerator.class);

    /**
     * The bean name comes from a property placeholder, so the repository implementation depends on
     * configuration.
     */
    @Resource(name = "${bean.repositoryService}")
    private RepositoryService repositoryService;

    @Resource(name = "adhocDataViewService")
    private AdhocDataViewRepositoryService adhocDataViewRepositoryService;

    @Resource
    private AdHocViewMigrationConverter adHocViewMigrationConverter;

    @Resource
    protected DataSourceLinker dataSourceLinker;

    @Resource(name = "adHocFormattingService")
    protected AdHocFormattingService adHocFormattingService;

    public AppQuery convertToQuery(String datasourceUri, Locale locale, TimeZone timeZone)
    {
        AdhocDataView view;
        // The four exception types caught first are rethrown unchanged so callers can tell them
        // apart. Any other failure while loading becomes a
        // QueryExecutionDatasourceInvalidException that carries only the URI.
        try {
            view = adhocDataViewRepositoryService.getAdhocDataView(ExecutionContextImpl.getRuntimeExecutionContext(), datasourceUri);
        } catch (IllegalArgumentException ex) {
            throw ex;
        } catch (JSResourceNotFoundException ex) {
            throw ex;
        } catch (JSProfileAttributeException ex) {
            throw ex;
        } catch (JSDataSourceConnectionFailedException ex) {
            throw ex;
        } catch (Exception ex) {
            throw new QueryExecutionDatasourceInvalidException(datasourceUri);
        }
        return convertToQuery(view, locale, timeZone);
    }

    public AppQuery convertToQuery(AdhocDataView view, Locale locale, TimeZone timeZone) {
        // The full view is built with the locale and time zone, but only its query is returned.
        AdhocView adhocView = adHocViewMigrationConverter.convertToAdHocView(view, locale, timeZone);
        return adhocView.getQuery();
    }


    public Class<? extends AppQuery> extractProvidedQueryClass(ResourceReference dataSource)
    {
        AdhocDataView view = getDataSource(ExecutionContextImpl.getRuntimeExecutionContext(), dataSource, AdhocDataView.class);
        // Only the exact mode "table" gives the multi-level query class; any other mode gives
        // multi-axis. getMode() must not be null, or equals throws.
        if (view.getAdhocState().getMode().equals("table")) {
            return AppMultiLevelQuery.class;
        } else {
            return AppMultiAxisQuery.class;
        }
    }

    /**
     * Resolves a reference to a resource of type T. The local resource is used first, then the
     * repository by URI, and the method throws if neither yields one, so it never returns null.
     */
    private <T> T getDataSource(ExecutionContext executionContext, ResourceReference dataSourceReference, Class<T> type)
    {
        T resource = null;
        // A local resource of a different type is not cast; the lookup falls through to the
        // repository by URI.
        if (dataSourceReference.isLocal() && type.isAssignableFrom(dataSourceReference.getLocalResource().getClass()))
        {
            resource = (T) dataSourceReference.getLocalResource();
        }

        if (resource == null)
        {
            resource = (T) repositoryService.getResource(executionContext, dataSourceReference.getReferenceURI(), type);
        }

        if (resource == null)
        {
            // The message arguments are the reference URI and the requested type.
            throw new JSResourceNotFoundException("jsexception.resource.of.type.not.found", new Object[]{dataSourceReference.getReferenceURI(), type});
        }

        return resource;
    }

    public RepositoryService getRepositoryService()
    {
        return repositoryService;
    }
}
