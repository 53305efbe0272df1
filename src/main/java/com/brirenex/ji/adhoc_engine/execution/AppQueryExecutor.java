/*
 * Runs ad hoc queries against a data source and wraps the data in an AppQueryResult. The three
 * public entry points (an execution request, a query plus a report data source, and a provided
 * query built from a data view) all lead to the private executeQuery. That method resolves the
 * data source, links the query to it, validates it and compiles it through a data strategy with
 * default report parameters and an optional resource bundle. For multi-axis queries it converts
 * the data to a dimension data set. Each run inside its try block is bracketed by an audit
 * listener, ended either with the result or with the exception.
 */
package com.brirenex.ji.adhoc_engine.execution;

import com.brirenex.commons.adhoc.AdhocMetadata;
import com.brirenex.commons.datarator.WorkingDataSet;
import com.brirenex.commons.query.Query;
import com.brirenex.commons.query.QueryValidationException;
import com.brirenex.jasperserver.api.common.domain.ExecutionContext;
import com.brirenex.jasperserver.api.common.domain.impl.ExecutionContextImpl;
import com.brirenex.jasperserver.api.engine.jasperreports.util.MessageSourceLoader;
import com.brirenex.jasperserver.api.metadata.common.domain.InputControlsContainer;
import com.brirenex.jasperserver.api.metadata.common.domain.ResourceContainer;
import com.brirenex.jasperserver.api.metadata.common.domain.ResourceReference;
import com.brirenex.jasperserver.api.metadata.common.service.RepositoryService;
import com.brirenex.jasperserver.api.metadata.jasperreports.domain.ReportDataSource;
import com.brirenex.jasperserver.api.metadata.jasperreports.domain.ReportUnit;
import com.brirenex.ji.adhoc.query.CompiledQuery;
import com.brirenex.ji.adhoc.query.QueryValidatorFactory;
import com.brirenex.ji.adhoc.service.AdhocEngineServiceImpl;
import com.brirenex.ji.adhoc.service.AdhocParametersService;
import com.brirenex.ji.adhoc.strategy.AdhocDataStrategy;
import com.brirenex.ji.adhoc.strategy.DataStrategyService;
import com.brirenex.ji.adhoc_engine.datasource.DataSourceLinker;
import com.brirenex.ji.adhoc_engine.execution.request.ProvidedQueryExecution;
import com.brirenex.ji.adhoc_engine.execution.request.QueryExecution;
import com.brirenex.ji.adhoc_engine.query.AppQuery;
import com.brirenex.ji.adhoc_engine.query.LinkedQuery;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.TimeZone;

import javax.annotation.Resource;
import javax.validation.ConstraintViolation;
import javax.validation.ConstraintViolationException;
import javax.validation.Validator;

import org.springframework.stereotype.Service;

/**
 * Service for executing different query types
 */
@Service("appQueryExecutor")
public class AppQueryExecutor implements QueryExecutor<AppQueryResult>
{
    @Resource(name = "dataStrategyService")
    protected DataStrategyService strategyService;

    @Resource
    protected DataSourceLinker dataSourceLinker;

    @Resource(name = "providedQueryGenerator")
    private ProvidedQueryGenerator providedQueryConverter;

    @Resource(name = "beanValidator")
    protected Validator validator;

    @Resource(name = "adhocEngineService")
    protected AdhocEngineServiceImpl adhocEngineService;

    @Resource(name = "${bean.repositoryService}")
    protected RepositoryService repository;

    @Resource(name = "appQueryExecutionAuditListenerFactory")
    protected QueryExecutionAuditListenerFactory queryExecutionAuditListenerFactory;

    @Resource(name = "adhocParametersAggregator")
    protected AdhocParametersService adhocParametersAggregator;

    @Resource(name = "queryValidatorFactory")
    private QueryValidatorFactory queryValidatorFactory;

    @Override
    public AppQueryResult executeQuery(QueryExecution execution) throws Exception
    {
        // Request-based runs are audited as not provided, and use the request's time zone.
        return executeQuery(execution.getAppQuery(), execution.getDataSource(), false, execution.getTimeZone());
    }

    public AppQueryResult executeQuery(AppQuery query, ReportDataSource datasource) throws Exception
    {
        // The data source is passed on only as a URI reference, and no time zone is given.
        ResourceReference datasourceReference = new ResourceReference();
        datasourceReference.setReference(datasource.getURIString());
        return executeQuery(query, datasourceReference, false, null);
    }

    @Override
    public AppQueryResult executeProvidedQuery(ProvidedQueryExecution execution, Locale locale, TimeZone timeZone) throws Exception
    {
        // The query is built from the data view stored at the reference's URI and then run against
        // that same reference, flagged as provided.
        AppQuery query = providedQueryConverter.convertToQuery(execution.getDataSource().getReferenceURI(), locale, timeZone);
        return executeQuery(query, execution.getDataSource(), true, execution.getTimeZone());
    }

    /**
     * providedQuery only reaches the audit listener; timeZone is used when the query is linked to
     * the data source.
     */
    private AppQueryResult executeQuery(AppQuery query, ResourceReference datasourceReference, boolean providedQuery, TimeZone timeZone) throws Exception
    {
        // This lookup and the listener creation sit outside the try, so failures here propagate
        // without any audit end call.
        com.brirenex.jasperserver.api.metadata.common.domain.Resource datasource = getDataSource(datasourceReference);
        QueryExecutionListener auditListener = queryExecutionAuditListenerFactory.createListener();
        try
        {
            auditListener.start(query, datasource, providedQuery, null);
            LinkedQuery linkedQuery = dataSourceLinker.getLinkedQuery(query, datasource, timeZone);

            // Validation follows linking because it needs the prepared query and the metadata of
            // the linked data source.
            validateQuery(linkedQuery);
            AdhocMetadata metadata = linkedQuery.getDataSource().getAdhocMetadata();
            // The (String) cast selects the String overload of getDataStrategy for the null
            // argument.
            AdhocDataStrategy dataStrategy = strategyService.getDataStrategy(metadata, (String)null);
            Query preparedQuery = linkedQuery.getPreparedQuery();
            // The metadata's extra report parameters must be on the prepared query before it is
            // compiled.
            preparedQuery.addParameters(metadata.getExtraReportParameters());
            dataStrategy.setSnapshotEnabled(false);

            Map<String, Object> reportParameters = null;
            // Only data sources that hold input controls supply default parameter values; all
            // others compile with null parameters.
            if (datasource instanceof InputControlsContainer) {
                try {
                    reportParameters = adhocParametersAggregator.getReportParametersDefaultValues(ExecutionContextImpl.getRuntimeExecutionContext(), (InputControlsContainer) datasource, new HashMap<>());
                } catch (Exception ex) {
                    // The original exception is dropped; only the data source URI is reported.
                    throw new QueryExecutionDatasourceInvalidException(datasource.getURIString());
                }
            }
            CompiledQuery cq = dataStrategy.compile(preparedQuery, reportParameters);
            // The bundle comes only from report units with at least one base name; when it is
            // null, no REPORT_RESOURCE_BUNDLE parameter is set.
            ResourceBundle resourceBundles = getResourceBundle(datasource, metadata.getLocale());
            if (resourceBundles != null) {
                cq.putQueryParameter("REPORT_RESOURCE_BUNDLE", resourceBundles);
            }

            WorkingDataSet workingDataSet = cq.getWorkingDataSet();
            // A multi-axis result is swapped for the dimension data set, which AppQueryResult's
            // MULTI_AXIS mode casts back to DimensionDataSet.
            if (query.getType() == AppQuery.QueryType.MULTI_AXIS_QUERY)
            {
                workingDataSet = (WorkingDataSet) cq.getDimensionDataSet(workingDataSet, false, true);
            }
            AppQueryResult result = createAppQueryResult(linkedQuery, workingDataSet);
            // Only the data source URI reported by the strategy's ad hoc data goes into the audit
            // properties.
            Map<String, Object> auditProperties = new LinkedHashMap<String, Object>();
            auditProperties.put("dataSource", dataStrategy.getAdhocData().getDataSourceURI());
            auditListener.end(result, auditProperties);
            return result;
        }
        catch(Exception e)
        {
            // Any exception, including validation failures, is reported to the listener and then
            // rethrown unchanged.
            auditListener.end(e);
            throw e;
        }
    }

    /**
     * Protected factory so a subclass can return a different AppQueryResult for the same inputs.
     */
    protected AppQueryResult createAppQueryResult(LinkedQuery linkedQuery, WorkingDataSet data)
    {
        return new AppQueryResult(linkedQuery, data);
    }
    
    private ResourceBundle getResourceBundle(com.brirenex.jasperserver.api.metadata.common.domain.Resource datasource, Locale locale) {
        if (!(datasource instanceof ReportUnit)) {
            return null;
        }
        
        ResourceContainer resourceContainer = (ResourceContainer)datasource;
        ExecutionContext exContext = ExecutionContextImpl.getRuntimeExecutionContext();
        // Only the first base name is loaded; any others are ignored.
        List<String> bundles = MessageSourceLoader.getBaseNames(exContext, resourceContainer, repository);
        if (bundles.isEmpty()) {
            return null;
        }
        return adhocEngineService.loadResourceBundle(exContext, resourceContainer, bundles.get(0), locale);
    }
    
    /**
     * Validates in two stages: bean-validation constraints on the LinkedQuery, which throw
     * ConstraintViolationException with all violations, then a validator chosen for the prepared
     * query, checked against the data source metadata.
     */
    private void validateQuery(LinkedQuery linkedQuery) throws QueryValidationException
    {
        Set<ConstraintViolation<LinkedQuery>> constraintViolations = validator.validate(linkedQuery);
        if (!constraintViolations.isEmpty())
        {
            throw new ConstraintViolationException("Failed to validate query.", constraintViolations);
        }

        Query preparedQuery = linkedQuery.getPreparedQuery();
        AdhocMetadata metadata = linkedQuery.getDataSource().getAdhocMetadata();

        this.queryValidatorFactory.getValidator(preparedQuery).validate(preparedQuery, metadata);
    }

    /**
     * A local resource is returned as is, whatever its type. Otherwise the repository resource at
     * the URI is used, then the folder at the URI; if neither exists the result is null.
     */
    private com.brirenex.jasperserver.api.metadata.common.domain.Resource getDataSource(ResourceReference datasourceReference)
    {
        ExecutionContext context = ExecutionContextImpl.getRuntimeExecutionContext();
        Object localResource = datasourceReference.getLocalResource();
        if (localResource == null)
        {
            localResource = repository.getResource(context, datasourceReference.getReferenceURI());
        }
        if (localResource == null)
        {
            localResource = repository.getFolder(context, datasourceReference.getReferenceURI());
        }
        
        return (com.brirenex.jasperserver.api.metadata.common.domain.Resource)localResource;
    }

    /**
     * Same repository-then-folder lookup as above, by a plain URI with no local resource.
     */
    private com.brirenex.jasperserver.api.metadata.common.domain.Resource getDataSource(String datasourceUri)
    {
        Object resource = repository.getResource(ExecutionContextImpl.getRuntimeExecutionContext(), datasourceUri);
        if (resource == null)
        {
            resource = repository.getFolder(ExecutionContextImpl.getRuntimeExecutionContext(), datasourceUri);
        }
        
        return (com.brirenex.jasperserver.api.metadata.common.domain.Resource)resource;
    }
}
