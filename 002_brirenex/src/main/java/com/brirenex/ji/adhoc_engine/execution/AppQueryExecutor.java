/*
 * Runs ad hoc app queries against a repository data source and returns the resulting working data
 * set wrapped in an AppQueryResult. Each public entry point (a query execution request, a query
 * plus a data source, or a provided query generated from the data source URI) funnels into the
 * private executeQuery. That method resolves the data source, links and validates the query, and
 * compiles it through a data strategy with input-control defaults and the fresh-data flag. It then
 * reads the data. An audit listener is created per call and is ended with either the result or the
 * thrown exception.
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

@Service("appQueryExecutor")
public class AppQueryExecutor implements QueryExecutor<AppQueryResult> {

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

    /**
     * Key under which the caller's fresh-data flag is placed in the report parameters handed to
     * the data strategy's compile step.
     */
    public static final String FRESH_DATA = "freshData";

    @Override
    public AppQueryResult executeQuery(QueryExecution execution) throws Exception {
        // Passes providedQuery as false, so the linked query is always validated on this path.
        return executeQuery(execution.getAppQuery(), execution.getDataSource(), false, execution.getTimeZone(), execution.getFreshData());
    }

    /**
     * Wraps the data source's URI in a reference so the shared path can resolve it through the
     * repository; no time zone is given and fresh data is false.
     */
    public AppQueryResult executeQuery(AppQuery query, ReportDataSource datasource) throws Exception {
        ResourceReference datasourceReference = new ResourceReference();
        datasourceReference.setReference(datasource.getURIString());
        return executeQuery(query, datasourceReference, false, null, false);
    }

    @Override
    public AppQueryResult executeProvidedQuery(ProvidedQueryExecution execution, Locale locale, TimeZone timeZone) throws Exception {
        // The query is generated from the data source URI using the caller's locale and time zone,
        // then run as a provided query, which lets an empty generated query skip validation.
        AppQuery query = providedQueryConverter.convertToQuery(execution.getDataSource().getReferenceURI(), locale, timeZone);
        return executeQuery(query, execution.getDataSource(), true, execution.getTimeZone(), execution.getFreshData());
    }

    /**
     * Shared execution path; the order is resolve, audit start, link, validate, compile, read,
     * audit end, and a failure at any step after the listener is created ends the audit with the
     * exception.
     */
    private AppQueryResult executeQuery(AppQuery query, ResourceReference datasourceReference, boolean providedQuery, TimeZone timeZone, Boolean freshData) throws Exception {
        com.brirenex.jasperserver.api.metadata.common.domain.Resource datasource = getDataSource(datasourceReference);
        QueryExecutionListener auditListener = queryExecutionAuditListenerFactory.createListener();
        try {
            // Thread.interrupted() both tests and clears the flag, so a cancelled thread stops
            // here before any linking or compilation work.
            if (Thread.interrupted()) {
                throw new InterruptedException();
            }
            auditListener.start(query, datasource, providedQuery, null);

            LinkedQuery linkedQuery = dataSourceLinker.getLinkedQuery(query, datasource, timeZone);
            // Validation is skipped only when the query is provided and empty; for example, a
            // provided non-empty query or any non-provided query is still validated.
            if (!providedQuery || !query.isEmpty()) {
                validateQuery(linkedQuery);
            }

            AdhocMetadata metadata = linkedQuery.getDataSource().getAdhocMetadata();
            AdhocDataStrategy dataStrategy = strategyService.getDataStrategy(metadata, (String) null);
            Query preparedQuery = linkedQuery.getPreparedQuery();
            // Extra report parameters declared in the ad hoc metadata are attached to the prepared
            // query before it is compiled.
            preparedQuery.addParameters(metadata.getExtraReportParameters());
            dataStrategy.setSnapshotEnabled(false);
            Map<String, Object> reportParameters = new HashMap<>();
            // Default values come only from data sources that hold input controls; any failure
            // while computing them is rethrown as an invalid-data-source error naming the data
            // source URI.
            if (datasource instanceof InputControlsContainer) {
                try {
                    reportParameters = adhocParametersAggregator.getReportParametersDefaultValues(ExecutionContextImpl.getRuntimeExecutionContext(), ((InputControlsContainer) datasource), new HashMap<>());
                } catch (Exception ex) {
                    throw new QueryExecutionDatasourceInvalidException(datasource.getURIString());
                }
            }

            // Added after the defaults, so it replaces any default stored under the same key; the
            // value may be null when the request carries none.
            reportParameters.put(FRESH_DATA, freshData);
            CompiledQuery cq = dataStrategy.compile(preparedQuery, reportParameters);
            // Only report units with at least one message base name yield a bundle; otherwise no
            // REPORT_RESOURCE_BUNDLE parameter is set.
            ResourceBundle resourceBundles = getResourceBundle(datasource, metadata.getLocale());
            if (resourceBundles != null) {
                cq.putQueryParameter("REPORT_RESOURCE_BUNDLE", resourceBundles);
            }

            // Second interrupt check, placed after compilation and before the data set is read.
            if (Thread.interrupted()) {
                throw new InterruptedException();
            }

            WorkingDataSet workingDataSet;
            workingDataSet = cq.getWorkingDataSet();
            // Multi-axis queries replace the flat working data set with the dimension data set
            // derived from it.
            if (query.getType() == AppQuery.QueryType.MULTI_AXIS_QUERY) {
                workingDataSet = (WorkingDataSet) cq.getDimensionDataSet(workingDataSet, false, true);
            }
            AppQueryResult result = createAppQueryResult(linkedQuery, workingDataSet, cq);
            Map<String, Object> auditProperties = new LinkedHashMap<>();
            // The audit entry records the data source URI as reported by the data strategy's ad
            // hoc data.
            auditProperties.put("dataSource", dataStrategy.getAdhocData().getDataSourceURI());
            auditListener.end(result, auditProperties);
            return result;
        } catch (Exception e) {
            auditListener.end(e);
            throw e;
        }
    }

    /**
     * Overridable factory for the result object, so subclasses can return a specialised
     * AppQueryResult.
     */
    protected AppQueryResult createAppQueryResult(LinkedQuery linkedQuery, WorkingDataSet data,
            CompiledQuery compiledQuery) {
        AppQueryResult result = new AppQueryResult(linkedQuery, data, compiledQuery);
        return result;
    }

    @SuppressWarnings("deprecation")
    private ResourceBundle getResourceBundle(com.brirenex.jasperserver.api.metadata.common.domain.Resource datasource, Locale locale) {
        if (!(datasource instanceof ReportUnit)) {
            return null;
        }
        ResourceContainer resourceContainer = (ResourceContainer) datasource;
        ExecutionContext exContext = ExecutionContextImpl.getRuntimeExecutionContext();
        // Base names are looked up for the report unit as a resource container in the current
        // runtime execution context.
        List<String> bundles = MessageSourceLoader.getBaseNames(exContext, resourceContainer, repository);
        if (bundles.isEmpty()) {
            return null;
        }
        // Only the first base name is loaded, in the locale taken from the ad hoc metadata.
        return adhocEngineService.loadResourceBundle(exContext, resourceContainer, bundles.get(0), locale);
    }

    private void validateQuery(LinkedQuery linkedQuery) throws QueryValidationException {
        // Bean validation on the linked query runs first; any violation stops processing before
        // the query-specific validator is consulted.
        Set<ConstraintViolation<LinkedQuery>> violations = validator.validate(linkedQuery);
        if (!violations.isEmpty()) {
            throw new ConstraintViolationException("Failed to validate query.", violations);
        }
        Query preparedQuery = linkedQuery.getPreparedQuery();
        AdhocMetadata metadata = linkedQuery.getDataSource().getAdhocMetadata();
        // The validator is picked to match the prepared query and checks it against the data
        // source's ad hoc metadata, throwing QueryValidationException on failure.
        queryValidatorFactory.getValidator(preparedQuery).validate(preparedQuery, metadata);
    }

    private com.brirenex.jasperserver.api.metadata.common.domain.Resource getDataSource(ResourceReference datasourceReference) {
        ExecutionContext context = ExecutionContextImpl.getRuntimeExecutionContext();
        // A resource already attached to the reference is used as is; otherwise the URI is looked
        // up as a resource, then as a folder, and null is returned if neither exists.
        Object localResource = datasourceReference.getLocalResource();
        if (localResource == null) {
            localResource = repository.getResource(context, datasourceReference.getReferenceURI());
        }
        if (localResource == null) {
            localResource = repository.getFolder(context, datasourceReference.getReferenceURI());
        }

        return (com.brirenex.jasperserver.api.metadata.common.domain.Resource) localResource;
    }

    /**
     * Same lookup as above for a bare URI: resource first, then folder, returning null when
     * neither is found.
     */
    private com.brirenex.jasperserver.api.metadata.common.domain.Resource getDataSource(String datasourceUri) {
        Object resource = repository.getResource(ExecutionContextImpl.getRuntimeExecutionContext(), datasourceUri);
        if (resource == null) {
            resource = repository.getFolder(ExecutionContextImpl.getRuntimeExecutionContext(), datasourceUri);
        }
        return (com.brirenex.jasperserver.api.metadata.common.domain.Resource) resource;
    }
}
