/*
 * Turns a JDBC data source into semantic-layer data sets. getDataSets reads database metadata and
 * builds one table data set per table, filled with its columns; createDataSetFromQuery runs a
 * query and builds a data set from the result's column labels and types. Both borrow a connection
 * through getJDBCConnection, which asks the ad hoc engine's data source service to fill a
 * parameter map and takes the connection stored under REPORT_CONNECTION. Column types become JR
 * types in two steps: a JDBC type code maps to a type name through mapToJavaTypes, and that name
 * maps to a JR type through the injected typeMap.
 */
package com.brirenex.commons.semantic.dsimpl;

import com.brirenex.commons.adhoc.AdhocEngineService;
import com.brirenex.commons.dataset.DataSet;
import com.brirenex.jasperserver.api.metadata.common.domain.DataSource;
import com.brirenex.jasperserver.api.metadata.jasperreports.domain.JdbcReportDataSource;
import com.brirenex.jasperserver.api.metadata.jasperreports.domain.JndiJdbcReportDataSource;
import com.brirenex.jasperserver.api.metadata.jasperreports.domain.ReportDataSource;
import com.brirenex.jasperserver.api.metadata.jasperreports.service.ReportDataSourceService;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class JdbcDataSetFactory extends GenericDataSetFactory {
    private static Logger log = Logger.getLogger(JdbcDataSetFactory.class);
	private AdhocEngineService adhocEngine;
	/**
	 * Keys are lower-case type names and values JR type names; lookups fall back to its "default"
	 * or "varchar" entries, and it must be set before any type lookup.
	 */
	private Map typeMap;

	public JdbcDataSetFactory() {
	}

	public boolean supports(DataSource ds) {
		return ds instanceof JdbcReportDataSource || ds instanceof JndiJdbcReportDataSource;
	}

	/**
	 * Tables are read in a first pass and columns in a second, after the table result set is
	 * closed. locList holds each table's catalog and schema at the same index as its data set in
	 * tableList, and the two iterators walk them in step.
	 */
	public List getDataSets(DataSource ds) throws Exception {
		List tableList = new ArrayList();
		Connection conn = getJDBCConnection(ds);
		try {
		List locList = new ArrayList();
		DatabaseMetaData md = conn.getMetaData();
		ResultSet tables = md.getTables(null,null,null,null);
		while(tables.next()){
			locList.add(new String[] { tables.getString("TABLE_CAT"), tables.getString("TABLE_SCHEM") });
			String tableName = tables.getString("TABLE_NAME");
			JdbcTableDataSet dset = new JdbcTableDataSet();
			dset.setDatasourceId(ds.getURIString());
			dset.setTableName(tableName);
			tableList.add(dset);
		}
		tables.close();
		
		Iterator iter = tableList.iterator();
		Iterator locIter = locList.iterator();
		while (iter.hasNext()) {
			JdbcTableDataSet dset = (JdbcTableDataSet) iter.next();
			String[] loc = (String[]) locIter.next();
			// get Table info
			ResultSet colset = md.getColumns(loc[0], loc[1], dset.getTableName(), null);
			// getColumns treats the table name as a pattern in which _ and % are wildcards, so for
			// table A_B it can also return columns of AXB. The check below keeps rows whose name
			// matches exactly and, when the table has a schema, whose schema matches too.
			while (colset.next()) {
				String tableSchem = colset.getString("TABLE_SCHEM");
				String tableName = colset.getString("TABLE_NAME");
				String colName = colset.getString("COLUMN_NAME");
				colset.getString("TYPE_NAME");
				int jdbcDataType = colset.getInt("DATA_TYPE");
				// skip rows without a table name or belonging to another table
				if (tableName == null || !tableName.equals(dset.getTableName())
						|| (loc[1] != null && !loc[1].equals(tableSchem)))
					continue;
				dset.addColumnInfo(new SemanticLayerField(colName, getJRType(jdbcDataType)));
			}
			colset.close();
		}

		} finally {
			if (conn != null)
				conn.close();
		}
		return tableList;
	}

	/**
	 * The query is executed, not just prepared, to reach its result set metadata. Each column
	 * takes its label, so an alias in the query becomes the field id, and indexes run from 1.
	 * Result set, statement and connection are closed in reverse order of opening.
	 */
	@SuppressWarnings("unchecked")
	public DataSet createDataSetFromQuery(DataSource ds, String query) throws SQLException {
		JRQueryDataSet dset = new JRQueryDataSet();
		dset.setQuery(query);
		Connection conn = null;
		Statement statement = null;
		ResultSet rs = null;
		ResultSetMetaData md = null;
		try{
			conn = getJDBCConnection(ds);
			statement = conn.createStatement();
			rs = statement.executeQuery(query);
			md = rs.getMetaData();
			for (int i = 1; i <= md.getColumnCount(); i++)
				dset.addColumnInfo(new SemanticLayerField(md.getColumnLabel(i), getJRType(md.getColumnType(i))));
		}finally{
			// be sure to close all open cursors/resultsets
			if (rs != null)
				rs.close();
			if (statement != null)
				statement.close();
			if (conn != null)
				conn.close();
		}
		return dset;
	}



	
	// this method gets the REPORT_CONNECTION for the datasource
	public Connection getJDBCConnection(DataSource datasource) {
		// The result is null when the service puts nothing under REPORT_CONNECTION; callers own
		// the returned connection and close it.
		ReportDataSourceService svc 
			= adhocEngine.createDataSourceService((ReportDataSource)datasource);
		Map params = new HashMap();
		svc.setReportParameterValues(params);
		return (Connection)params.get("REPORT_CONNECTION");
	}


	public AdhocEngineService getAdhocEngine() {
		return adhocEngine;
	}


	public void setAdhocEngine(AdhocEngineService adhocEngine) {
		this.adhocEngine = adhocEngine;
	}

	// get JR datatype corresponding to mysql-type
	public String getJRType(String mysqlType){
		// Case-insensitive by lower-casing the argument, e.g. "VARCHAR" looks up "varchar"; an
		// unknown name gets the "default" entry.
		String jrType = (String)typeMap.get(mysqlType.toLowerCase());
		if (jrType == null){
			jrType = (String)typeMap.get("default");
		}
		return jrType;
	}

	public String getJRType(int jdbcType){
		// E.g. Types.INTEGER gives "integer", whose typeMap entry is returned; when typeMap has no
		// entry for the name, the "varchar" entry is used instead.
		String jdbcTypeString = (String)mapToJavaTypes.get(new Integer(jdbcType));
		String jrType = (String)typeMap.get(jdbcTypeString);
		if (jrType == null){
			jrType = (String)typeMap.get("varchar");
		}
		return jrType;
	}
	
	
	public Map getTypeMap() {
		return typeMap;
	}


	public void setTypeMap(Map typeMap) {
		this.typeMap = typeMap;
	}

	// maps JDBC type codes returned from getColumns to type names used as keys in typeMap
	private static Map mapToJavaTypes = new LinkedHashMap();
	
	static {
		// Keys are boxed java.sql.Types codes, so a lookup with new Integer(code) matches by
		// value; a code not listed here yields no name.
		mapToJavaTypes.put(new Integer(Types.BIGINT), "bigint");
		mapToJavaTypes.put(new Integer(Types.BINARY), "binary");
		mapToJavaTypes.put(new Integer(Types.BIT), "bit");
		mapToJavaTypes.put(new Integer(Types.CHAR), "char");
		mapToJavaTypes.put(new Integer(Types.DATE), "date");
		mapToJavaTypes.put(new Integer(Types.DECIMAL), "decimal");
		mapToJavaTypes.put(new Integer(Types.DOUBLE), "double");
		mapToJavaTypes.put(new Integer(Types.FLOAT), "float");
		mapToJavaTypes.put(new Integer(Types.INTEGER), "integer");
		mapToJavaTypes.put(new Integer(Types.LONGVARBINARY), "longvarbinary");
		mapToJavaTypes.put(new Integer(Types.LONGVARCHAR), "longvarchar");
		mapToJavaTypes.put(new Integer(Types.NULL), "null");
		mapToJavaTypes.put(new Integer(Types.NUMERIC), "numeric");
		mapToJavaTypes.put(new Integer(Types.OTHER), "other");
		mapToJavaTypes.put(new Integer(Types.REAL), "real");
		mapToJavaTypes.put(new Integer(Types.SMALLINT), "smallint");
		mapToJavaTypes.put(new Integer(Types.TIME), "time");
		mapToJavaTypes.put(new Integer(Types.TIMESTAMP), "timestamp");
		mapToJavaTypes.put(new Integer(Types.TINYINT), "tinyint");
		mapToJavaTypes.put(new Integer(Types.VARBINARY), "varbinary");
		mapToJavaTypes.put(new Integer(Types.VARCHAR), "varchar");
	}
}
