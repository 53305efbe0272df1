/*
 * Turns an ad hoc data view into an AppQuery and reports which query class a data source yields.
 * Converting by URI first loads the view from the repository through getAdhocDataView. The
 * migration converter then builds an AdhocView for the given locale and time zone, and that view's
 * query is returned. extractProvidedQueryClass resolves the view from a resource reference,
 * preferring a local resource of the right type, and picks the multi-level query class for table
 * mode and the multi-axis class otherwise.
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

@SuppressWarnings("UnusedDeclaration")
@Service(value = "providedQueryGenerator")
public class ProvidedQueryGenerator {

    private static final Log log = LogFactory.getLog(ProvidedQueryGenerator.class);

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


    public AppQuery convertToQuery(String datasourceUri, Locale locale, TimeZone timeZone) {
        AdhocDataView view = getAdhocDataView(datasourceUri);

        return convertToQuery(view, locale, timeZone);
    }

    public AdhocDataView getAdhocDataView(String datasourceUri) {
        AdhocDataView dataView;
        try {
            // Lookup runs under the runtime execution context, not one supplied by the caller.
            ExecutionContext context = ExecutionContextImpl.getRuntimeExecutionContext();
            dataView = adhocDataViewRepositoryService.getAdhocDataView(context, datasourceUri);

        } catch (IllegalArgumentException ex) {
            throw ex;
        } catch (JSResourceNotFoundException ex) {
            throw ex;
        } catch (JSProfileAttributeException ex) {
            throw ex;
        } catch (JSDataSourceConnectionFailedException ex) {
            throw ex;
        } catch (Exception ex) {
            // any other failure means the datasource is not usable
            throw new QueryExecutionDatasourceInvalidException(datasourceUri);
        }
        return dataView;
    }

    public AppQuery convertToQuery(AdhocDataView view, Locale locale, TimeZone timeZone) {
        // The view's locale and time zone handling is decided by the converter; this method only
        // passes them through and returns the resulting query.
        AdhocView adhocView = adHocViewMigrationConverter.convertToAdHocView(view, locale, timeZone);

        return adhocView.getQuery();
    }


    public Class<? extends AppQuery> extractProvidedQueryClass(ResourceReference dataSource) {
        AdhocDataView view = getDataSource(ExecutionContextImpl.getRuntimeExecutionContext(), dataSource,
                AdhocDataView.class);

        // Table mode
        if (view.getAdhocState().getMode().equals("table")) {
            return  AppMultiLevelQuery.class;
        }

        return AppMultiAxisQuery.class;
    }

    /**
     * A local resource is used when the reference is local and the resource is of the requested
     * type. Otherwise the resource is fetched from the repository by the reference URI, and
     * JSResourceNotFoundException is thrown when that also gives null.
     */
    private <T> T getDataSource(ExecutionContext executionContext, ResourceReference dataSourceReference, Class<T> type) {
        T resource = null;
        if (dataSourceReference.isLocal()
                && type.isAssignableFrom(dataSourceReference.getLocalResource().getClass())) {
            // local resource, if it's of required type - use it
            resource = type.cast(dataSourceReference.getLocalResource());
        }
        // local resource was not specified or it has wrong type - get it from repository
        if (resource == null) {
            // The repository result is cast unchecked to the requested type.
            resource = (T) repositoryService.getResource(executionContext, dataSourceReference.getReferenceURI(), type);
        }
        if (resource == null) {
            throw new JSResourceNotFoundException("jsexception.resource.of.type.not.found",
                    new Object[]{dataSourceReference.getReferenceURI(), type});
        }
        return resource;
    }


    public RepositoryService getRepositoryService() {
        return repositoryService;
    }
}
