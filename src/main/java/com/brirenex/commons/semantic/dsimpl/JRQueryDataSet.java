package com.brirenex.commons.semantic.dsimpl;

import com.brirenex.commons.datarator.AbstractDataSetIterator;
import com.brirenex.commons.datarator.ColumnInfo;
import com.brirenex.commons.dataset.DataSet;
import com.brirenex.commons.dataset.DataSetException;
import com.brirenex.commons.dataset.DataSetIterator;
import com.brirenex.commons.semantic.util.GoverningUtil;
import com.brirenex.commons.xml.EasyXML;
import com.brirenex.jasperserver.api.common.domain.impl.ExecutionContextImpl;
import com.brirenex.jasperserver.api.engine.jasperreports.service.impl.RepositoryContextHandle;
import com.brirenex.jasperserver.api.engine.jasperreports.service.impl.RepositoryContextManager;
import com.brirenex.jasperserver.api.metadata.jasperreports.service.ReportDataSourceService;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import net.sf.jasperreports.data.DataAdapterParameterContributorFactory;
import net.sf.jasperreports.engine.DefaultJasperReportsContext;
import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRField;
import net.sf.jasperreports.engine.JRParameter;
import net.sf.jasperreports.engine.JRValueParameter;
import net.sf.jasperreports.engine.JasperReportsContext;
import net.sf.jasperreports.engine.ParameterContributor;
import net.sf.jasperreports.engine.ParameterContributorContext;
import net.sf.jasperreports.engine.design.JRDesignDataset;
import net.sf.jasperreports.engine.design.JRDesignParameter;
import net.sf.jasperreports.engine.design.JRDesignQuery;
import net.sf.jasperreports.engine.query.JRJdbcQueryExecuterFactory;
import net.sf.jasperreports.engine.query.JRQueryExecuter;
import net.sf.jasperreports.engine.query.QueryExecuterFactory;
import net.sf.jasperreports.engine.util.JRQueryExecuterUtils;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * A data set that runs a query through the report library's query executer for its language
 * (sql, hql, or a custom data source's language). The connection and other values the query
 * needs come from the data set's data source or, without one, from its data adapter; the
 * parameter values of the data set are the query's parameters.
 */
public class JRQueryDataSet extends AbstractSemanticLayerDataSet implements SourceQueryDataSet {

	private static final Log log = LogFactory.getLog(JRQueryDataSet.class);

	public static final String DATA_SET_TYPE = "jrQueryDataSet";

	/**
	 * Makes the report fields the query executer fills, one per column the data set returns and
	 * in the same order.
	 */
	public interface JRFieldMapper {
		public List<JRField> getJRFieldList(List<ColumnInfo> fieldList);
	}

	private String query;
	private String queryLanguage;
	private transient JRFieldMapper jrFieldMapper;
	private transient Map<String, JRParameter> queryParameters;
	private String dsReferenceURI;
	private String dataAdapter;
	private transient RepositoryContextManager repositoryContextManager;

	@EasyXML.MapToElement
	public String getQuery() {
		return query;
	}

	public void setQuery(String query) {
		this.query = query;
	}

	@EasyXML.MapToAttribute
	public String getQueryLanguage() {
		return queryLanguage;
	}

	public void setQueryLanguage(String queryLanguage) {
		this.queryLanguage = queryLanguage;
	}

	public JRFieldMapper getJRFieldMapper() {
		return jrFieldMapper;
	}

	public void setJRFieldMapper(JRFieldMapper jrFieldMapper) {
		this.jrFieldMapper = jrFieldMapper;
	}

	public Map<String, JRParameter> getQueryParameters() {
		return queryParameters;
	}

	/**
	 * The parameters the query declares, so that their values reach the executer with their
	 * declared types.
	 */
	public void setQueryParameters(Map<String, JRParameter> queryParameters) {
		this.queryParameters = queryParameters;
	}

	/**
	 * The repository resource (a report unit) the query belongs to; relative repository
	 * references of the query resolve against it.
	 */
	public String getDsReferenceURI() {
		return dsReferenceURI;
	}

	public void setDsReferenceURI(String dsReferenceURI) {
		this.dsReferenceURI = dsReferenceURI;
	}

	/**
	 * The location of a data adapter, used when the data set has no data source.
	 */
	public String getDataAdapter() {
		return dataAdapter;
	}

	public void setDataAdapter(String dataAdapter) {
		this.dataAdapter = dataAdapter;
	}

	public RepositoryContextManager getRepositoryContextManager() {
		return repositoryContextManager;
	}

	public void setRepositoryContextManager(RepositoryContextManager repositoryContextManager) {
		this.repositoryContextManager = repositoryContextManager;
	}

	@Override
	public String getDataSetType() {
		return DATA_SET_TYPE;
	}

	/**
	 * Opens the data source of the data set and returns its connection; the data source resolver
	 * closes it with its other services. Null when the data source hands out no JDBC connection.
	 */
	public Connection getJdbcConnection() {
		Map<String, Object> params = new HashMap<String, Object>();
		getDataSourceService().setReportParameterValues(params);
		return (Connection) params.get(JRParameter.REPORT_CONNECTION);
	}

	/**
	 * The time zone the query reads and writes date values in, given to the data set as the
	 * report library's JDBC time zone setting or as the report time zone. Null when none is
	 * given.
	 */
	public TimeZone getDadaSetTimeZone() {
		Object tz = getParameterValues().get(JRJdbcQueryExecuterFactory.PROPERTY_TIME_ZONE);
		if (tz == null) {
			tz = getParameterValues().get(JRParameter.REPORT_TIME_ZONE);
		}
		if (tz instanceof String) {
			return TimeZone.getTimeZone((String) tz);
		}
		return (TimeZone) tz;
	}

	/**
	 * The report fields the query fills: the mapper's, or one per result column named by the
	 * column.
	 */
	protected List<JRField> getJRFieldList(List<ColumnInfo> resultColumns) {
		if (jrFieldMapper != null) {
			return jrFieldMapper.getJRFieldList(resultColumns);
		}
		List<JRField> fields = new ArrayList<JRField>();
		for (ColumnInfo c : resultColumns) {
			fields.add(c.toJRField());
		}
		return fields;
	}

	/**
	 * Runs the query. The query runs now; the rows are read as the iterator moves, and closing
	 * the iterator closes the query.
	 */
	public DataSetIterator getIterator() {
		JasperReportsContext context = DefaultJasperReportsContext.getInstance();
		List<ColumnInfo> resultColumns = getResultSetColumnList();
		List<JRField> jrFields = getJRFieldList(resultColumns);

		JRDesignDataset dataset = new JRDesignDataset(context, true);
		dataset.setName(getId() != null ? getId() : DATA_SET_TYPE);
		JRDesignQuery jrQuery = new JRDesignQuery();
		jrQuery.setText(getQuery());
		jrQuery.setLanguage(getQueryLanguage());
		dataset.setQuery(jrQuery);
		Map<String, Object> values = new HashMap<String, Object>(getParameterValues());
		List<ParameterContributor> contributors = new ArrayList<ParameterContributor>();
		RepositoryContextHandle contextHandle = null;
		JRQueryExecuter executer = null;
		try {
			for (JRField f : jrFields) {
				dataset.addField(f);
			}
			if (queryParameters != null) {
				for (JRParameter p : queryParameters.values()) {
					if (!dataset.getParametersMap().containsKey(p.getName())) {
						dataset.addParameter(p);
					}
				}
			}
			Object timeout = values.get("maxQueryExecutionTimeSec");
			if (timeout instanceof Number && ((Number) timeout).intValue() > 0) {
				dataset.setProperty(JRJdbcQueryExecuterFactory.PROPERTY_JDBC_QUERY_TIMEOUT, timeout.toString());
			}
			// A limit of zero or less (or none) reads every row.
			values.remove(JRParameter.REPORT_MAX_COUNT);
			if (getMaxRows() > 0 && getMaxRows() < Integer.MAX_VALUE) {
				values.put(JRParameter.REPORT_MAX_COUNT, getMaxRows());
			}
			if (repositoryContextManager != null && dsReferenceURI != null) {
				contextHandle = repositoryContextManager.setRepositoryContext(
						ExecutionContextImpl.getRuntimeExecutionContext(), dsReferenceURI, null);
			}
			// without an id (a topic's query) the resolver hands out the data source of the topic
			if (getDatasourceId() != null || dataAdapter == null) {
				ReportDataSourceService service = getDataSourceService();
				service.setReportParameterValues(values);
			} else if (dataAdapter != null) {
				dataset.setProperty(DataAdapterParameterContributorFactory.PROPERTY_DATA_ADAPTER_LOCATION, dataAdapter);
				contributors.addAll(DataAdapterParameterContributorFactory.getInstance().getContributors(
						new ParameterContributorContext(context, dataset, values)));
				for (ParameterContributor contributor : contributors) {
					contributor.contributeParameters(values);
				}
			}
			values.put(JRParameter.REPORT_PARAMETERS_MAP, values);

			JRDataSource dataSource;
			if ((getQuery() == null || getQuery().trim().length() == 0)
					&& values.get(JRParameter.REPORT_DATA_SOURCE) instanceof JRDataSource) {
				// no query: the data source hands out its rows itself
				dataSource = (JRDataSource) values.get(JRParameter.REPORT_DATA_SOURCE);
			} else {
				QueryExecuterFactory factory = JRQueryExecuterUtils.getInstance(context).getExecuterFactory(getQueryLanguage());
				executer = factory.createQueryExecuter(context, dataset, getValueParameters(dataset, factory, values));
				if (log.isDebugEnabled()) {
					log.debug("running " + getQueryLanguage() + " query: " + getQuery());
				}
				dataSource = executer.createDatasource();
			}
			return new JRQueryIterator(resultColumns, jrFields, dataSource, executer, contributors);
		} catch (JRException e) {
			close(executer, contributors);
			throw new IllegalArgumentException("exception running " + getQueryLanguage() + " query: " + getQuery(), e);
		} catch (RuntimeException e) {
			close(executer, contributors);
			throw e;
		} finally {
			if (contextHandle != null) {
				contextHandle.unset();
			}
		}
	}

	/**
	 * Every parameter of the data set, every built-in parameter of the executer and every value
	 * given, as the value parameters the executer reads.
	 */
	private Map<String, JRValueParameter> getValueParameters(JRDesignDataset dataset, QueryExecuterFactory factory,
			Map<String, Object> values) {
		Map<String, JRValueParameter> params = new HashMap<String, JRValueParameter>();
		for (JRParameter p : dataset.getParametersList()) {
			params.put(p.getName(), GoverningUtil.createValueParameter(p, values.get(p.getName())));
		}
		Object[] builtins = factory.getBuiltinParameters();
		for (int i = 0; builtins != null && i + 1 < builtins.length; i += 2) {
			String name = (String) builtins[i];
			if (!params.containsKey(name)) {
				JRDesignParameter p = new JRDesignParameter();
				p.setName(name);
				p.setValueClassName((String) builtins[i + 1]);
				params.put(name, GoverningUtil.createValueParameter(p, values.get(name)));
			}
		}
		for (Map.Entry<String, Object> v : values.entrySet()) {
			if (!params.containsKey(v.getKey())) {
				params.put(v.getKey(), GoverningUtil.createGoverningParameter(v.getKey(), v.getValue()));
			}
		}
		return params;
	}

	private static void close(JRQueryExecuter executer, List<ParameterContributor> contributors) {
		if (executer != null) {
			executer.close();
		}
		for (ParameterContributor contributor : contributors) {
			contributor.dispose();
		}
		contributors.clear();
	}

	@Override
	protected void copyQueryInfo(AbstractSemanticLayerDataSet newds) {
		JRQueryDataSet newqds = (JRQueryDataSet) newds;
		super.copyQueryInfo(newds);
		newqds.setQuery(getQuery());
		newqds.setQueryLanguage(getQueryLanguage());
		newqds.setJRFieldMapper(getJRFieldMapper());
		newqds.setQueryParameters(getQueryParameters());
		newqds.setDsReferenceURI(getDsReferenceURI());
		newqds.setDataAdapter(getDataAdapter());
		newqds.setRepositoryContextManager(getRepositoryContextManager());
	}

	public List<String> validate() {
		List<String> errors = super.validate();
		if (getQuery() == null) {
			errors.add("JRQueryDataSet requires query");
		}
		return errors;
	}

	/**
	 * Reads the rows of the query; a column is read from the report field at its place among the
	 * result columns.
	 */
	private class JRQueryIterator extends AbstractDataSetIterator {
		private final List<ColumnInfo> resultColumns;
		private final List<JRField> jrFields;
		private final JRDataSource dataSource;
		private final JRQueryExecuter executer;
		private final List<ParameterContributor> contributors;
		private int rowCount;

		JRQueryIterator(List<ColumnInfo> resultColumns, List<JRField> jrFields, JRDataSource dataSource,
				JRQueryExecuter executer, List<ParameterContributor> contributors) {
			this.resultColumns = resultColumns;
			this.jrFields = jrFields;
			this.dataSource = dataSource;
			this.executer = executer;
			this.contributors = contributors;
		}

		protected DataSet getDataSet() {
			return JRQueryDataSet.this;
		}

		public boolean next() throws DataSetException {
			if (dataSource == null || (getMaxRows() > 0 && rowCount >= getMaxRows())) {
				return false;
			}
			try {
				if (!dataSource.next()) {
					return false;
				}
			} catch (JRException e) {
				throw new DataSetException(e);
			}
			rowCount++;
			return true;
		}

		public Object getObject(String name) throws DataSetException {
			JRField field = null;
			for (int i = 0; i < resultColumns.size() && field == null; i++) {
				if (resultColumns.get(i).getName().equals(name) && i < jrFields.size()) {
					field = jrFields.get(i);
				}
			}
			for (int i = 0; i < jrFields.size() && field == null; i++) {
				if (jrFields.get(i).getName().equals(name)) {
					field = jrFields.get(i);
				}
			}
			if (field == null) {
				throw new DataSetException("no column " + name + " in data set " + getId());
			}
			try {
				return dataSource.getFieldValue(field);
			} catch (JRException e) {
				throw new DataSetException(e);
			}
		}

		public Object getObject(int index) throws DataSetException {
			return getObject(getColumnInfo(index).getName());
		}

		public void close() {
			JRQueryDataSet.close(executer, contributors);
		}

		public void cancel() {
			try {
				if (executer != null) {
					executer.cancelQuery();
				}
			} catch (JRException e) {
				log.warn("cannot cancel query", e);
			}
			close();
		}
	}
}
