/*
 * Builds and runs a SQL query for a semantic-layer data set over a JDBC source. On first use,
 * getQueryDataSet creates a query data set through the data source resolver. It then gets a
 * dialect-specific SQLGenerator from the configured factory and lets it derive column aliases,
 * table aliases and the final SQL, which is stored on the query data set and cached. getIterator
 * and getDatasetKey both go through that cached instance. A SQLGeneratorFactory and a
 * configuration must be set before first use.
 */
package com.brirenex.commons.semantic.dsimpl;

import com.brirenex.commons.datarator.ColumnInfo;
import com.brirenex.commons.datarator.TableRef;
import com.brirenex.commons.dataset.DataSetIterator;
import com.brirenex.commons.dataset.GenericDataSet;
import com.brirenex.commons.semantic.ConfigurationObject;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import net.sf.jasperreports.engine.JRField;
import net.sf.jasperreports.engine.design.JRDesignField;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public abstract class JdbcBaseDataSet extends AbstractSemanticLayerDataSet
{
    protected final static Log log = LogFactory.getLog(JdbcBaseDataSet.class);

	private SQLGeneratorFactory sqlGeneratorFactory;
	private JRQueryDataSet queryDS;
	private ConfigurationObject configuration;

	public JdbcBaseDataSet(){
	}
	
	/**
	 * Runs from inside getQueryDataSet while the query data set is still being built, so the time
	 * zone comes from that half-built instance. The configuration decides whether the generator
	 * receives it.
	 */
	public SQLGenerator getSqlGenerator(Connection conn) 
		throws SQLException
	{
		if (getSqlGeneratorFactory() == null){
			throw new IllegalArgumentException("no SQLGeneratorFactory set");
		}
		TimeZone tz = getQueryDataSet().getDadaSetTimeZone();
		SQLGenerator sqlGen = (configuration.isUseDataSourceTimeZoneInSQL())
			? sqlGeneratorFactory.getGenerator(conn, tz)
			: sqlGeneratorFactory.getGenerator(conn);
		
		sqlGen.setDataSet(this);
		return sqlGen;
	}

	public JRQueryDataSet getQueryDataSet(){
		// queryDS is assigned before getSqlGenerator runs because getSqlGenerator calls back into
		// this method; were the field still null, that call would start another build and recurse
		// without end.
		if (queryDS == null){
			queryDS = (JRQueryDataSet)getDataSourceResolver().createDataSet("jrQueryDataSet");
			queryDS.setQueryLanguage("sql");
			queryDS.setDatasourceId(getDatasourceId());
			SQLGenerator sqlGen;
			try{
				sqlGen = getSqlGenerator(queryDS.getJdbcConnection());
			}catch(SQLException ex){
				// Clearing the cache on failure keeps a half-built query data set from being
				// returned later; the next call tries the whole build again.
				queryDS = null;
				throw new IllegalArgumentException("exception getting SQL generator", ex);
			}catch(RuntimeException ex){
				queryDS = null;
				throw ex;
			}
			final Map<String, ColumnInfo> aliasMap = sqlGen.getAliasMapping(getResultSetColumnList());
			// The mapper ignores the column list it is given and builds JR fields from the alias
			// map, each named by its alias.
			queryDS.setJRFieldMapper(new JRQueryDataSet.JRFieldMapper() {
				public List<JRField> getJRFieldList(List<ColumnInfo> fieldList) {
					List<JRField> jrFieldList = new ArrayList<JRField>();
					for(String alias: aliasMap.keySet()){
						JRDesignField f = aliasMap.get(alias).toJRField();
						f.setName(alias);
						jrFieldList.add(f);
					}
					return jrFieldList;
				}
			});
			queryDS.setFieldList(getResultSetColumnList());
			queryDS.setParameterValues(getParameterValues());
			queryDS.setMaxRows(getMaxRows());
			// Table aliases are set, and identifier case chosen, before getSQL builds the query.
			// Only a Boolean true value skips the case step; a string such as "true" does not.
			sqlGen.setTableAliasesMap(sqlGen.createTableAliasesMapping(this));
			if (!Boolean.TRUE.equals(getParameterValues().get("LEAVE_ORIGINAL_CASE_FOR_IDS"))){
				sqlGen.determineDefaultCaseForIds();
			}
			String sql = sqlGen.getSQL(aliasMap);
			if (log.isDebugEnabled()){
				log.debug("running sql query: " + sql);
			}
			queryDS.setQuery(sql);
		}
		return queryDS;
	}

	public String getDatasetKey(){
		return getQueryDataSet().getQuery();
	}
	
	public DataSetIterator getIterator(){
		return getQueryDataSet().getIterator();
	}

	@Override
	public String getDataSetType() {
		return null;
	}

	public SQLGeneratorFactory getSqlGeneratorFactory() {
		return sqlGeneratorFactory;
	}

	public void setSqlGeneratorFactory(SQLGeneratorFactory sqlGeneratorFactory) {
		this.sqlGeneratorFactory = sqlGeneratorFactory;
	}

	public void setConfiguration(ConfigurationObject configuration)
	{
		this.configuration = configuration;
	}

	/**
	 * Aliases of the tables this data set joins: one per table ref (a ref without an alias goes by
	 * its table id), or, with no table refs, its own alias and those of its joined data sets.
	 */
	public List<String> getTableAliases() {
		List<String> aliases = new ArrayList<String>();
		List<TableRef> tableRefs = getTableRefList();
		if (tableRefs != null && !tableRefs.isEmpty()) {
			for (TableRef t : tableRefs) {
				String alias = t.getTableAlias();
				aliases.add(alias == null || alias.length() == 0 ? t.getTableId() : alias);
			}
		} else {
			if (getAlias() != null) {
				aliases.add(getAlias());
			}
			if (getJoinedDataSetList() != null) {
				for (GenericDataSet ds : getJoinedDataSetList()) {
					// Here aliases are de-duplicated and null ones skipped, while the table-ref
					// branch adds one entry per ref, repeats included.
					if (ds.getAlias() != null && !aliases.contains(ds.getAlias())) {
						aliases.add(ds.getAlias());
					}
				}
			}
		}
		return aliases;
	}


}
