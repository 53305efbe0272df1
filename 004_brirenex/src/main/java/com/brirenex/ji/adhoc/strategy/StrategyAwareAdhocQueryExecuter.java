/*
 * Runs an ad hoc multi-level query stored as JSON in a JasperReports dataset and returns the
 * result as a JRDataSource. The constructor captures the query text. createDatasource then parses
 * it and converts it into an application query using metadata looked up for that query. It
 * executes the query against the report unit's data source, taken from the report context, and
 * flattens the returned page into a data set. All five collaborators are injected through setters
 * and must be set before createDatasource runs, since it uses each one without a null check.
 */
package com.brirenex.ji.adhoc.strategy;

import com.brirenex.commons.datarator.PagedWorkingDataSet;
import com.brirenex.commons.datarator.WorkingDataSet;
import com.brirenex.commons.datarator.jr.DataratorJRDataSource;
import com.brirenex.commons.dataset.DataSet;
import com.brirenex.commons.query.Query;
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

import java.util.Map;
import java.util.TimeZone;

import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.JRDataset;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRParameter;
import net.sf.jasperreports.engine.JRValueParameter;
import net.sf.jasperreports.engine.JasperReportsContext;
import net.sf.jasperreports.engine.ReportContext;
import net.sf.jasperreports.engine.query.JRAbstractQueryExecuter;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class StrategyAwareAdhocQueryExecuter extends JRAbstractQueryExecuter {

	private static final Log log = LogFactory.getLog(StrategyAwareAdhocQueryExecuter.class);

	/**
	 * Read once at construction and parsed on every createDatasource call.
	 */
	private String jsonQuery;

	private ToAppQueryConverter<? super ClientQuery, ? extends AppQuery> clientToAppConverter;
	private JsonMarshaller jsonMarshaller;
	private DataSourceMetadataProvider<ClientQuery> dataSourceMetadataProvider;
	private QueryExecutor<AppQueryResult> queryExecutor;
	private AppQueryToExecQueryConverterFactory appToExecQueryConverterFactory;

	protected StrategyAwareAdhocQueryExecuter(JasperReportsContext jrsCtx, JRDataset dataset, Map<String, ? extends JRValueParameter> parameters) {
		super(jrsCtx, dataset, (Map) parameters);
		// dataset.getQuery() must be non-null, or construction fails with a NullPointerException.
		jsonQuery = dataset.getQuery().getText();
	}

	@Override
	public JRDataSource createDatasource() throws JRException {

		// Parsing and application-query conversion sit outside the try block, so their failures
		// are not logged or wrapped in JRException here.
		ClientQuery query = jsonMarshaller.fromJson(jsonQuery, ClientMultiLevelQuery.class);

		// Raw casts bridge the wildcard converter type. The converted result must be an
		// AppMultiLevelQuery and the provider's unwrapped metadata an ImmutableDataSourceMetadata,
		// or a ClassCastException is thrown.
		AppMultiLevelQuery appQuery = (AppMultiLevelQuery) ((ToAppQueryConverter) clientToAppConverter).convert(query,
				(ImmutableDataSourceMetadata) dataSourceMetadataProvider.getMetadata(query).get());

		// The REPORT_CONTEXT parameter must be present and must carry "_reportUnitDataSource"; a
		// missing context fails here with a NullPointerException.
		ReportContext reportContext = (ReportContext) getParameterValue(JRParameter.REPORT_CONTEXT);
		Resource datasource = (Resource) reportContext.getParameterValue("_reportUnitDataSource");

		try {
			MultilevelQueryExecution execution = new MultilevelQueryExecution();
			execution.setAppQuery(appQuery);
			// The same default JVM time zone is passed to the executable-query converter below, so
			// execution and conversion agree on date handling.
			execution.setTimeZone(TimeZone.getDefault());
			execution.setDataSource(new ResourceReference(datasource));

			// MULTI_LEVEL mode matches the MultilevelQueryExecution built above.
			ResultPager<PagedWorkingDataSet> resultPager = queryExecutor.executeQuery(execution).getPager(AppQueryResult.ResultMode.MULTI_LEVEL);

			// Metadata comes from the pager's linked query rather than the provider, so the
			// converter sees the data source the executor actually used.
			DataSourceMetadata dsMetadata = resultPager.getLinkedQuery().getDataSource();

			Query adhocQuery = (Query) appToExecQueryConverterFactory.getConverter(appQuery, dsMetadata,
					TimeZone.getDefault()).convert(appQuery);

			WorkingDataSet workingDataSet = resultPager.getPage(null, null);
			DataSet dataSet = FlattenedWorkingDataSet.create(adhocQuery, workingDataSet, false);
			return new DataratorJRDataSource(dataSet);
		} catch (Exception e) {
			// Every exception, checked or not, is logged and then rethrown as a JRException, the
			// type JasperReports expects from this method.
			log.error("Error while executing Ad Hoc query", e);
			throw new JRException(e);
		}
	}

	@Override
	protected String getParameterReplacement(String parameterName) {
		// Returning null means no parameter placeholder is substituted, so the JSON text is used
		// as written.
		return null;
	}

	@Override
	public void close() {
		// Nothing to do
	}

	@Override
	public boolean cancelQuery() throws JRException {
		// Returning false reports that no cancellation took place.
		return false;
	}


	public void setClientToAppConverter(ToAppQueryConverter<? super ClientQuery, ? extends AppQuery> clientToAppConverter) {
		this.clientToAppConverter = clientToAppConverter;
	}

	public void setJsonMarshaller(JsonMarshaller jsonMarshaller) {
		this.jsonMarshaller = jsonMarshaller;
	}

	/**
	 * Takes a raw provider type, so the ClientQuery type argument is not checked at this call
	 * site.
	 */
	public void setDataSourceMetadataProvider(DataSourceMetadataProvider dataSourceMetadataProvider) {
		this.dataSourceMetadataProvider = dataSourceMetadataProvider;
	}

	public void setQueryExecutor(QueryExecutor<AppQueryResult> queryExecutor) {
		this.queryExecutor = queryExecutor;
	}

	public void setAppToExecQueryConverterFactory(AppQueryToExecQueryConverterFactory appToExecQueryConverterFactory) {
		this.appToExecQueryConverterFactory = appToExecQueryConverterFactory;
	}
}
