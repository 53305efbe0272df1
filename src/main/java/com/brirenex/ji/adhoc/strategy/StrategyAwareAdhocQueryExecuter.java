/*
 * Runs a multi-level ad hoc query for a JasperReports dataset and hands back the first page of
 * results as a report data source. The constructor keeps the dataset query text, which
 * createDatasource parses as JSON into a multi-level client query. That query is converted to an
 * application query using metadata from the provider, gets report parameter values bound into it,
 * and is run by the query executor. The collaborators are injected through setters and must all be
 * set before createDatasource is called, since it uses each of them without checks.
 */
package com.brirenex.ji.adhoc.strategy;

import com.brirenex.commons.datarator.PagedWorkingDataSet;
import com.brirenex.commons.datarator.WorkingDataSet;
import com.brirenex.commons.datarator.jr.DataratorJRDataSource;
import com.brirenex.commons.dataset.DataSet;
import com.brirenex.commons.query.Query;
import com.brirenex.jasperserver.api.engine.jasperreports.util.JRJaperQLExecuter;
import com.brirenex.jasperserver.api.metadata.common.domain.Resource;
import com.brirenex.jasperserver.api.metadata.common.domain.ResourceReference;
import com.brirenex.jasperserver.api.metadata.common.service.JsonMarshaller;
import com.brirenex.jasperserver.dto.adhoc.query.ClientMultiLevelQuery;
import com.brirenex.jasperserver.dto.adhoc.query.ClientQuery;
import com.brirenex.ji.adhoc_engine.appquery.converter.AppQueryToExecQueryConverterFactory;
import com.brirenex.ji.adhoc_engine.converter.ToAppQueryConverter;
import com.brirenex.ji.adhoc_engine.execution.AppQueryResult;
import com.brirenex.ji.adhoc_engine.execution.QueryExecutor;
import com.brirenex.ji.adhoc_engine.execution.paging.ResultPager;
import com.brirenex.ji.adhoc_engine.execution.request.MultilevelQueryExecution;
import com.brirenex.ji.adhoc_engine.model.DataSourceMetadataProvider;
import com.brirenex.ji.adhoc_engine.model.datasource.DataSourceMetadata;
import com.brirenex.ji.adhoc_engine.model.datasource.ImmutableDataSourceMetadata;
import com.brirenex.ji.adhoc_engine.query.AppMultiLevelQuery;
import com.brirenex.ji.adhoc_engine.query.AppQuery;

import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.JRDataset;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRRuntimeException;
import net.sf.jasperreports.engine.JRValueParameter;
import net.sf.jasperreports.engine.JasperReportsContext;
import net.sf.jasperreports.engine.ReportContext;
import net.sf.jasperreports.engine.query.JRAbstractQueryExecuter;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class StrategyAwareAdhocQueryExecuter extends JRAbstractQueryExecuter implements JRJaperQLExecuter {
    private static final Log log = LogFactory.getLog(StrategyAwareAdhocQueryExecuter.class);

    /**
     * Captured once in the constructor; it is parsed again on every createDatasource call.
     */
    private String jsonQuery;
    private ToAppQueryConverter<? super ClientQuery, ? extends AppQuery> clientToAppConverter;
    private JsonMarshaller jsonMarshaller;
    private DataSourceMetadataProvider<ClientQuery> dataSourceMetadataProvider;
    private QueryExecutor<AppQueryResult> queryExecutor;
    private AppQueryToExecQueryConverterFactory appToExecQueryConverterFactory;
    /**
     * Set by setDataSource, or overwritten during createDatasource from the report context;
     * execution wraps it in a ResourceReference.
     */
    private Resource dataSource;

    @SuppressWarnings("unchecked")
    protected StrategyAwareAdhocQueryExecuter(JasperReportsContext jrsCtx,
            JRDataset dataset, Map<String, ? extends JRValueParameter> map) {
        super(jrsCtx, dataset, (Map) map);
        jsonQuery = dataset.getQuery().getText();
    }

    @Override
    public JRDataSource createDatasource() throws JRException {
        // The text is always parsed as a multi-level query, so the cast on the next line throws
        // ClassCastException unless the converter returns an AppMultiLevelQuery for it.
        ClientQuery query = jsonMarshaller.fromJson(jsonQuery, ClientMultiLevelQuery.class);
        AppMultiLevelQuery appQuery = (AppMultiLevelQuery)clientToAppConverter.convert(query, dataSourceMetadataProvider.getMetadata(query).get());
        // Runs outside the try block, so only its own JRRuntimeException handling applies; other
        // failures here are not wrapped in JRException.
        setRefDataSource(); // need to get the resource associated to the reportUnit

        try {
            MultilevelQueryExecution execution = new MultilevelQueryExecution();
            execution.setAppQuery(appQuery);
            // Report parameter values must be bound into the where clause before executeQuery runs
            // below.
            updateQueryParameters(appQuery);

            // Both execution and the exec-query conversion below use the JVM default time zone,
            // not a report time zone parameter.
            execution.setTimeZone(TimeZone.getDefault());
            execution.setDataSource(new ResourceReference(dataSource));

            ResultPager<PagedWorkingDataSet> resultPager =
                    queryExecutor.executeQuery(execution).getPager(AppQueryResult.ResultMode.MULTI_LEVEL);

            // Data source metadata comes from the pager's linked query rather than from the
            // provider used during conversion.
            DataSourceMetadata dsMetadata = resultPager.getLinkedQuery().getDataSource();
            Query adhocQuery = appToExecQueryConverterFactory.getConverter(
                    appQuery, dsMetadata, TimeZone.getDefault()).convert(appQuery);
            // The page is requested with both arguments null, and the working set is then
            // flattened by getDataSet.
            WorkingDataSet workingDataSet = resultPager.getPage(null, null);
            DataSet dataSet = getDataSet(adhocQuery, appQuery, workingDataSet);
            return new DataratorJRDataSource(dataSet);
        } catch (Exception e) {
            log.error("Error while executing Ad Hoc query", e);
            throw new JRException(e);
        }
    }

    /**
     * The base class throws JRRuntimeException for an unknown parameter name; in that case
     * dataSource keeps whatever value it had before.
     */
    public void setRefDataSource() {
        try {
            ReportContext reportContext = (ReportContext) this.getParameterValue("REPORT_CONTEXT");
            dataSource = (Resource) reportContext.getParameterValue("_reportUnitDataSource");
        } catch (JRRuntimeException e) {
            // No datasource available, ignore
        }
    }


    /**
     * Builds one map entry per key of the app query's parameters. The report's value wins when the
     * report has a parameter of that name, even if that value is null. Otherwise the query's own
     * value is kept. Example: query has "country"="USA" and the report passes "Canada", so the map
     * holds "Canada"; with no such report parameter the lookup throws and "USA" stays. A null
     * query, or a query without a where clause, leaves nothing bound.
     */
    protected void updateQueryParameters(AppMultiLevelQuery appQuery) {
        Map<String, Object> paramMap = new HashMap<String, Object>();

        if (appQuery != null) {
            for (Map.Entry<String, Object> entry : appQuery.getParameters().entrySet()){

                try {
                    paramMap.put(entry.getKey(), this.getParameterValue(entry.getKey()));
                } catch (JRRuntimeException e){
                    paramMap.put(entry.getKey(), entry.getValue());
                }
            }
            if (appQuery.getWhere() != null){
                appQuery.getWhere().setParameters(paramMap);
            }
        }
    }


    public void setDataSource(Resource dataSource) {
        this.dataSource = dataSource;
    }

    public Resource getDataSource() {
        return dataSource;
    }

    /**
     * Subclasses can override this to flatten the working set differently; here the final flag is
     * passed as false.
     */
    protected FlattenedWorkingDataSet getDataSet(Query adhocQuery, AppQuery appQuery, WorkingDataSet workingDataSet) {
        return FlattenedWorkingDataSet.create(adhocQuery, appQuery, workingDataSet, false);
    }

    @Override
    protected String getParameterReplacement(String s) {
        // No placeholder text substitution is offered; report values reach the query through
        // updateQueryParameters instead.
        return null;
    }

    @Override
    public void close() {
        // No-op
    }

    @Override
    public boolean cancelQuery() throws JRException {
        // Cancellation is not supported, and the result is always false.
        return false;
    }

    public void setClientToAppConverter(ToAppQueryConverter<? super ClientQuery, ? extends AppQuery> clientToAppConverter) {
        this.clientToAppConverter = clientToAppConverter;
    }

    public void setJsonMarshaller(JsonMarshaller jsonMarshaller) {
        this.jsonMarshaller = jsonMarshaller;
    }

    public void setDataSourceMetadataProvider(
            DataSourceMetadataProvider dataSourceMetadataProvider) {
        this.dataSourceMetadataProvider = dataSourceMetadataProvider;
    }

    public void setQueryExecutor(QueryExecutor<AppQueryResult> queryExecutor) {
        this.queryExecutor = queryExecutor;
    }

    public void setAppToExecQueryConverterFactory(
            AppQueryToExecQueryConverterFactory appToExecQueryConverterFactory) {
        this.appToExecQueryConverterFactory = appToExecQueryConverterFactory;
    }

    /**
     * Redeclaring the protected method here makes it callable from other classes in this package,
     * not only from subclasses.
     */
    @Override
    protected Object getParameterValue(String parameterName) {
        return super.getParameterValue(parameterName);
    }
}
