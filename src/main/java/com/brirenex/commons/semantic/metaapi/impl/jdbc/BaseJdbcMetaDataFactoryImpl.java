/*
 * Builds semantic metadata trees from a JDBC source. Subclasses supply a javax.sql.DataSource, and
 * each public entry point opens its own connection, reads DatabaseMetaData or ResultSetMetaData,
 * and closes the connection before returning. createJdbcMetaData lists tables under a root level,
 * filtered by the configured include and exclude patterns and an optional sub-data-source list.
 * fillMetaTable loads the columns of one table level, and buildRelations matches imported keys
 * between table levels that already hold columns. Column types go from a java.sql.Types code to a
 * JDBC type name, then to a Java type name through the configuration, so setJdbcMetaConfiguration
 * must run before any connection or type lookup.
 */
package com.brirenex.commons.semantic.metaapi.impl.jdbc;

import com.brirenex.commons.dataset.expr.ObjectType;
import com.brirenex.commons.dataset.expr.ObjectTypeMapper;
import com.brirenex.commons.semantic.metaapi.MetaData;
import com.brirenex.commons.semantic.metaapi.MetaDataException;
import com.brirenex.commons.semantic.metaapi.MetaDataFactory;
import com.brirenex.commons.semantic.metaapi.MetaItem;
import com.brirenex.commons.semantic.metaapi.MetaLevel;
import com.brirenex.commons.semantic.metaapi.impl.MetaItemImpl;
import com.brirenex.commons.semantic.metaapi.impl.MetaLevelImpl;
import com.brirenex.commons.semantic.metaapi.impl.MetaRelationImpl;
import com.brirenex.commons.semantic.validate.UniqueIdContraintViolationException;
import com.brirenex.jasperserver.api.JSAwsDataSourceRecoveryException;
import com.brirenex.jasperserver.api.common.virtualdatasourcequery.VirtualDataSourceException;
import com.brirenex.jasperserver.api.engine.common.service.EngineService;
import com.brirenex.jasperserver.api.engine.jasperreports.service.impl.TibcoDriverManagerImpl;
import com.brirenex.jasperserver.api.metadata.common.domain.DataSource;
import com.brirenex.jasperserver.api.metadata.common.service.JSResourceAcessDeniedException;
import com.brirenex.jasperserver.api.security.validators.Validator;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.exception.ExceptionUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Factory used to create JdbcMetaDataImpl objects.
 * It extracts jdbc meta info using the jdbc meta API
 */
public abstract class BaseJdbcMetaDataFactoryImpl implements MetaDataFactory {
    
    /**
     * Column labels from the getSchemas, getCatalogs and getTables result sets of
     * DatabaseMetaData; buildMetaData also reads catalog and schema from getTables rows with them.
     */
    private static final String TABLE_SCHEM = "TABLE_SCHEM";
    private static final String TABLE_CAT = "TABLE_CAT";

    /**
     * Map of the jdbc types int values (from the java.sql.Types class) => type names (as String).
     */
    private static final Map<Integer, String> JDBC_TYPES_BY_CODE;
    
    protected static final Log log = LogFactory.getLog(BaseJdbcMetaDataFactoryImpl.class);

    static {
        // Reflects over every public static field of java.sql.Types, which are all int constants,
        // so the Integer cast holds; for example code 12 maps to "VARCHAR".
        Map<Integer, String> map = new HashMap<Integer, String>();
        try {
            Field[] fields = Types.class.getFields();
            for (Field f : fields) {
                map.put((Integer)f.get(null), f.getName());
            }
        } catch (Exception ex) {
            // Any reflection failure aborts class initialization, so the class cannot load without
            // this table.
            throw new RuntimeException("Cannot access java.sql.Types !");
        }
        // Read-only from here on and shared by all instances; getJdbcTypeName falls back to it
        // when the configured mapping lacks a code.
        JDBC_TYPES_BY_CODE = Collections.unmodifiableMap(map);
    }
    
    private EngineService engineService;
    private ObjectTypeMapper objectTypeMapper;
    private JdbcMetaConfiguration jdbcMetaConfiguration;
    /**
     * Compiled in setJdbcMetaConfiguration; null means nothing is excluded. buildMetaData tests it
     * with find(), so a hit anywhere in a table name excludes the table.
     */
    private Pattern excludeTablesPattern;
    /**
     * Also tested with find(); null lets every table name through, otherwise a name must contain a
     * match.
     */
    private Pattern includeTablesPattern;
    private boolean turnOnSetMaxRowsTo1ForDerivedTable = true;
    private boolean turnOffAutoCommitForDerivedTable = true;
    
    
    @Override
    public MetaData getMetaData(DataSource dataSource, Map properties) {
        // A null table name pattern goes to getTables, where JDBC treats it as no name filter, so
        // all tables of the configured types are listed.
        return createJdbcMetaData(dataSource, properties, null);
    }
    
    /**
     * Obtain a javax.sql.DataSource from the server DataSource. 
     * @param ds
     * @return 
     */
    protected abstract javax.sql.DataSource getSqlDataSource(DataSource ds) throws Exception;

    public EngineService getEngineService() {
        return engineService;
    }

    public void setEngineService(EngineService engineService) {
        this.engineService = engineService;
    }

    public ObjectTypeMapper getObjectTypeMapper() {
        return objectTypeMapper;
    }

    public void setObjectTypeMapper(ObjectTypeMapper objectTypeMapper) {
        this.objectTypeMapper = objectTypeMapper;
    }

    public boolean getTurnOnSetMaxRowsTo1ForDerivedTable() {
        return turnOnSetMaxRowsTo1ForDerivedTable;
    }

    /**
     * With this property set to TRUE (default),  when Statement.executeQuery() is called,
     * then the method Statement.setMaxRows(1) will be called before in order to be sure
     * to always execute a lightweight query for testing the structure of the resultset.
     * 
     * @param turnOnSetMaxRowsTo1ForDerivedTable
     */
    public void setTurnOnSetMaxRowsTo1ForDerivedTable(boolean turnOnSetMaxRowsTo1ForDerivedTable) {
        this.turnOnSetMaxRowsTo1ForDerivedTable = turnOnSetMaxRowsTo1ForDerivedTable;
    }

    public boolean getTurnOffAutoCommitForDerivedTable() {
        return turnOffAutoCommitForDerivedTable;
    }

    /**
     * When this property is TRUE (default value), then autocommit is turned off
     * on the connection used to run a derived table query and 
     * it is rolled back before closing the connection.
     * 
     * @param turnOffAutoCommitForDerivedTable
     */
    public void setTurnOffAutoCommitForDerivedTable(boolean turnOffAutoCommitForDerivedTable) {
        this.turnOffAutoCommitForDerivedTable = turnOffAutoCommitForDerivedTable;
    }    

    public JdbcMetaConfiguration getJdbcMetaConfiguration() {
        return jdbcMetaConfiguration;
    }

    public void setJdbcMetaConfiguration(JdbcMetaConfiguration jdbcMetaConfiguration) {
        // An invalid regular expression throws PatternSyntaxException here, when the configuration
        // is set, rather than later when tables are listed.
        this.jdbcMetaConfiguration = jdbcMetaConfiguration;
        
        if(jdbcMetaConfiguration.getExcludeTablesPattern()!=null){
            this.excludeTablesPattern = Pattern.compile(jdbcMetaConfiguration.getExcludeTablesPattern());
        }
        if(jdbcMetaConfiguration.getIncludeTablesPattern()!=null){
            this.includeTablesPattern = Pattern.compile(jdbcMetaConfiguration.getIncludeTablesPattern());
        }
        
    }
    
    /**
     * Gets the connection from the subclass data source through the driver manager. When synonym
     * inclusion is configured, it reaches through the wrapping connection to its innermost
     * delegate by reflection and calls setIncludeSynonyms(true), so later metadata calls also
     * report synonyms. A connection class without these methods is returned unchanged.
     */
    protected Connection getConnectionFromDataSource(DataSource dataSource) throws Exception {
    	javax.sql.DataSource ds = getSqlDataSource(dataSource);
    	Connection conn = getConnectionFromSqlDataSource(ds);
        if (jdbcMetaConfiguration.isIncludeSynonymsForOracle() 
        		&& conn!=null) {
        	try {
	        	// getMethod throws NoSuchMethodException instead of returning null, so a
	        	// connection class without this method goes to the silent catch below; the null
	        	// passed as the parameter array means no parameters.
	        	Method getInnerMostDelegate = conn.getClass().getMethod("getInnermostDelegate", null);
	        	if (getInnerMostDelegate != null) {
	        		getInnerMostDelegate.setAccessible(true);
	        		Object delegateConnection = getInnerMostDelegate.invoke(conn, null);
	        		Method setIncludeSynonyms = delegateConnection.getClass().getMethod("setIncludeSynonyms", boolean.class);
	        		if (setIncludeSynonyms != null) {
	        			setIncludeSynonyms.setAccessible(true);
	        			setIncludeSynonyms.invoke(delegateConnection, Boolean.TRUE);
	        		}
	        	}
        	} catch (NoSuchMethodException ex) {
            	//no problem
            } catch (Exception ex) {
            	//I can't manage to get this method allways available.
            	//This is OK because it is needed only for Oracle JDBC
            	log.debug("Could not call setIncludeSynonyms method", ex);
            }
        } 
        // The caller owns the returned connection and must close it; every caller in this class
        // does so in a finally block.
        return conn;
    }
    
    protected Connection getConnectionFromSqlDataSource(javax.sql.DataSource dataSource) throws SQLException{
        // Protected so a subclass can obtain connections another way; by default the driver
        // manager singleton hands out the connection for the data source.
        return TibcoDriverManagerImpl.getInstance().unlockConnection(dataSource);
    }

    /**
     * Describes the columns a free SQL query returns. It runs the query, by default capped at one
     * row, and turns the ResultSetMetaData into one map per column with keys fieldDbName, itemId
     * and type. Here type is a Java type name string, or ObjectType.NOT_SUPPORTED when the
     * configuration has no mapping. A repeated column name raises
     * UniqueIdContraintViolationException, and any other failure becomes a MetaDataException.
     */
    public List getColumnsFromJDBCQuery(DataSource dataSource, String query) throws UniqueIdContraintViolationException {
        // Validation runs before a connection is opened, so a rejected query never takes a
        // connection.
        Validator.validateSQL(query);
        Connection conn = null;
        Statement stmt = null;
        ResultSet rs = null;
        try {
            conn = getConnectionFromDataSource(dataSource);
            // With autocommit off, anything the query changes stays uncommitted and is undone by
            // the rollback in the finally block.
            if (getTurnOffAutoCommitForDerivedTable()) {
            	conn.setAutoCommit(false);
            }
            stmt = conn.createStatement();
            if (getTurnOnSetMaxRowsTo1ForDerivedTable()) {
            	//the structure of the ResultSet is the same even if maxRows=1
            	stmt.setMaxRows(1);
            }
            // The return value is not used; the current result is read back through getResultSet,
            // which may be null, leaving the result list empty.
            stmt.executeQuery(query);
            rs = stmt.getResultSet();

            List result = new ArrayList();
            if (rs != null) {
                ResultSetMetaData rsmd = rs.getMetaData();
                Set<String> uniqueColNames = new HashSet<String>();
                Set<String> usedIds = new HashSet<String>();
                
                // JDBC column indexes start at 1 and run to getColumnCount() inclusive.
                for (int i = 1; i <= rsmd.getColumnCount(); i++) {
                    Map field = new HashMap();
                    
                    // The label reflects an AS alias, while the name may be the underlying column
                    // depending on the driver, so this switch decides which text must be unique
                    // and becomes fieldDbName.
                    String colName = jdbcMetaConfiguration.isUseColumnLabelInDerivedTables() ? rsmd.getColumnLabel(i) : rsmd.getColumnName(i);
                    // The check is exact and case-sensitive, and a repeated name aborts the whole
                    // call, unlike ids, which are suffixed below.
                    if (uniqueColNames.contains(colName)) {
                        throw new UniqueIdContraintViolationException("", colName);
                    } else {
                        uniqueColNames.add(colName);
                    }
    
                    //create an unique id where the escaping characters are replaced by underscore
                    String colId = colName;
                    String columnNameRegex = jdbcMetaConfiguration.getColumnNameEscapingRegexp();
                    // The configured expression is wrapped in a character class to test whether
                    // any character of it occurs, then used as is as the replacement regex; e.g.
                    // with the value " " the name "order date" matches and becomes "order_date".
                    Matcher m = Pattern.compile(".*[" + columnNameRegex + "].*").matcher(colName);
                    if (m.matches()) {
                        colId = colName.replaceAll(columnNameRegex, "_");
                    }
                    // Escaping can make different names collide, e.g. "a b" and "a_b" both give
                    // "a_b"; the second becomes "a_b_1" and a third "a_b_2", with the counter
                    // restarting for each column.
                    int l = 1;
                    String baseId = colId;
                    while (usedIds.contains(colId)) {
                        colId = baseId + "_" + (l++);
                    }
                    usedIds.add(colId);

                    
                    // The vendor type name is passed alongside the JDBC name so the configuration
                    // can map vendor-specific types that share one JDBC code.
                    int typeCode = rsmd.getColumnType(i);
                    String jdbcType = getJdbcTypeName(typeCode);                    
                    String dbVendorType = rsmd.getColumnTypeName(i);
                    String javaTypeForJdbcType = jdbcMetaConfiguration.getJavaTypeForJdbcType(jdbcType, dbVendorType);
                    
                    field.put("fieldDbName", colName);
                    field.put("itemId", colId);
                    field.put("type", 
                    		javaTypeForJdbcType == null ?  ObjectType.NOT_SUPPORTED : javaTypeForJdbcType);
                    result.add(field);
                }
            }
            return result;
        } catch (Exception ex) {
            // The duplicate-name exception passes through unchanged with its column name; every
            // other failure is logged and wrapped in a MetaDataException.
            if (ex instanceof UniqueIdContraintViolationException){
                throw (UniqueIdContraintViolationException)ex;
            }
            
            String mess = "";
            // Only SQL errors get the message prefix; other exceptions are logged with an empty
            // message and wrapped with just their toString().
            if (ex instanceof SQLException) {
                mess = "Cannot execute JDBC Query.\n";
            }
            log.error(mess, ex);
            throw new MetaDataException(mess+ex.toString(), ex);
        } finally {
            // Cleanup runs only once a connection was obtained. Each close swallows its own
            // exception so the later steps still run, and the rollback comes before the connection
            // is closed.
            if (conn != null) {
                try { rs.close(); } catch (Exception ex) {};
                try { stmt.close(); } catch (Exception ex) {};
                if (getTurnOffAutoCommitForDerivedTable()) {
                    //roll back changes (probably there won't be any)
                	try { conn.rollback();} catch (Exception ex) {};
                }
                try { conn.close(); } catch (Exception ex) {}
            }
        }
    }
    
    @Override
    public Properties getDatasourceProperties(DataSource dataSource) {
        Connection conn = null;
        try {
            conn = getConnectionFromDataSource(dataSource);
            DatabaseMetaData dbMetaData = conn.getMetaData();
            Properties props = new Properties();
            props.setProperty("DSVendor", dbMetaData.getDatabaseProductName());
            props.setProperty("NameQuoteChar", dbMetaData.getIdentifierQuoteString());
            props.setProperty("ValueQuoteChar", "'");
            
            Set catalogs = discoverCatalogs(conn);
            if (catalogs != null && !catalogs.isEmpty()) {
                props.setProperty("DB_CATALOGS", serializeSet(catalogs));
            }
            Set schemas = discoverSchemas(conn);
            if (schemas != null && !schemas.isEmpty()) {
                props.setProperty("DB_SCHEMAS", serializeSet(schemas));
            }

            return props;
        } catch (JSResourceAcessDeniedException ex) {
            log.error("Access denied when getting database meta info : " + dataSource.getURIString(), ex);
            throw ex;
        } catch (JSAwsDataSourceRecoveryException ex) {
            log.error("Aws data source recovery exception when getting database meta info : " + dataSource.getURIString(), ex);
            throw ex;
        } catch (Exception ex) {
            // A recovery exception found as the root cause of another failure is rethrown as a new
            // recovery exception with the outer message, so callers see the same type whether it
            // was wrapped or not.
            Throwable throwable = ExceptionUtils.getRootCause(ex);
            if (throwable != null && throwable instanceof JSAwsDataSourceRecoveryException) {
                log.error("Aws data source recovery exception when getting database meta info : " + dataSource.getURIString(), ex);
                throw new JSAwsDataSourceRecoveryException(ex.getMessage());
            }
            log.error("Cannot get database meta info : " + dataSource.getURIString(), ex);
            throw new MetaDataException("Cannot get metadata for " + dataSource.getURIString() + ": " + ex.getMessage(), ex);
        } finally {
            if (conn != null) {
                try { conn.close(); } catch (Exception ex) {}
            }
        }
    }

    /**
     * A LinkedHashSet keeps the driver's order and drops repeated names; the caller closes the
     * connection, and this method closes only its own result set.
     */
    private Set discoverSchemas(Connection conn) throws SQLException {
        DatabaseMetaData dbMetaData = conn.getMetaData();
        ResultSet rs = null;
        try {
            Set set = new LinkedHashSet();
            rs = dbMetaData.getSchemas();
            while (rs.next()) {
                String schema = rs.getString(TABLE_SCHEM);
                set.add(schema);
            }
            return set;
        } catch (SQLException ex) {
            log.error("Cannot get schemas", ex);
            throw ex;
        } finally {
            if (rs != null) {
                try { rs.close(); } catch (Exception e) {}
            }
        }
    }

    /**
     * Same pattern as discoverSchemas, over getCatalogs and the TABLE_CAT column.
     */
    private Set discoverCatalogs(Connection conn) throws SQLException {
        DatabaseMetaData dbMetaData = conn.getMetaData();
        ResultSet rs = null;
        try {
            Set set = new LinkedHashSet();
            rs = dbMetaData.getCatalogs();
            while (rs.next()) {
                String catalog = rs.getString(TABLE_CAT);
                set.add(catalog);
            }
            return set;
        } catch (SQLException ex) {
            log.error("Cannot get catalogs", ex);
            throw ex;
        } finally {
            if (rs != null) {
                try { rs.close(); } catch (Exception e) {}
            }
        }
    }
    
    /**
     * Joins with commas and no trailing separator, e.g. a set holding "A" then "B" gives "A,B"; an
     * empty set gives "". The elements must be Strings, or the cast throws ClassCastException.
     */
    protected String serializeSet(Set set) {
        StringBuffer sb = new StringBuffer();
        for (Iterator iter = set.iterator(); iter.hasNext();) {
            sb.append((String)iter.next());
            if (iter.hasNext()) {
                sb.append(",");
            }
        }
        return sb.toString();
    }

    /**
     * Lists tables into a new MetaData. SCHEMA and CATALOG from properties narrow getTables, so
     * properties must not be null, and the table types come from the configuration. The connection
     * is closed before returning, so the result holds no open connection, and columns are loaded
     * later per table by fillMetaTable.
     */
    public MetaData createJdbcMetaData(DataSource dataSource, Map properties, String tableNamePattern) {
        Connection conn = null;
        try {

            String schema = (String) properties.get("SCHEMA");
            String catalog = (String) properties.get("CATALOG");

            List tableTypes = jdbcMetaConfiguration.getTableTypes();
            String[] tt =  (String[]) tableTypes.toArray(new String[tableTypes.size()]);

            conn = getConnectionFromDataSource(dataSource);
            // The catalog is set on the connection as well as passed to getTables, so both work in
            // the same catalog.
            if(catalog!=null){
            	conn.setCatalog(catalog);
            }
            DatabaseMetaData dbmd = conn.getMetaData();
            
            ResultSet rs = null;
            try {
                rs = dbmd.getTables(catalog, schema, tableNamePattern, tt);
                
                // The default implementation returns null, which buildMetaData treats as no
                // filter, as it does an empty set.
                Set<String> subDSTableList = getSubDSTableList(dataSource, catalog, schema, tableNamePattern, tt);
                
                MetaData md = buildMetaData(rs, dataSource, subDSTableList);
                // Driver capabilities are stored as Boolean values in the MetaData properties for
                // later query building.
                Boolean smcqi = new Boolean(dbmd.supportsMixedCaseQuotedIdentifiers());
                md.getProperties().put("supportsMixedCaseQuotedIdentifiers", smcqi);
                Boolean supportsFullOuterJoins = new Boolean(dbmd.supportsFullOuterJoins());
                md.getProperties().put("supportsFullOuterJoins", supportsFullOuterJoins);
                return md;
            } finally {
                if (rs != null) {
                    try { rs.close(); } catch (Exception ex) {}
                }
            }
        } catch (VirtualDataSourceException ex) {
            log.error("Cannot get database meta info from virtual data source : " + dataSource.getURIString(), ex);
            throw new MetaDataException(ex.getMessage(), ex);
        } catch (Exception ex) {
            log.error("Cannot get database meta info : " + dataSource.getURIString(), ex);
            throw new MetaDataException("Cannot get database meta info : " + dataSource.getURIString(), ex);
        } finally {
            if (conn != null) {
                try { conn.close(); } catch (Exception ex) {}
            }
        }
    }
    
    /**
     * When the datasource is a virtual data source this method should return a set of tables
     * which are (at least potentially) accessible in this virtual datasource.
     * The resultset of DatabaseMetaData.getTables() is filtered in order to keep only the 
     * tables obtained by this method.
     * 
     * Implementations are allowed to throw exception when the datasource passed is NOT a virtual datasource.
     * @param dataSource
     * @throws SQLException
     */
    public Set<String> getSubDSTableList(DataSource dataSource,
            String catalog, String schemaPattern, String tableNamePattern, String[] types) throws SQLException {
        // Returns null here, which buildMetaData treats as no filtering; subclasses for virtual
        // data sources override it.
        return null;
    }

    /**
     * Builds a two-level tree: a root with id "root" and one table level for each accepted row. A
     * row is kept only if its name is non-empty, the exclude pattern finds nothing in it, the
     * include pattern finds something in it, and it appears in subDSTableList when that set is
     * non-empty. For example, an exclude pattern "TMP" drops both "TMP_X" and "MY_TMP" because
     * find() matches anywhere.
     */
    protected MetaData buildMetaData(ResultSet tablesRS, DataSource ds, Set<String> subDSTableList) throws SQLException {
        JdbcMetaDataImpl md = new JdbcMetaDataImpl(this, ds);
        MetaLevelImpl root = new MetaLevelImpl();
        root.setId("root");
        md.setRootLevel(root);
        
        java.util.List tables = new java.util.ArrayList();
        // The list is attached to the root before the loop and filled in place.
        root.setSubLevels(tables);
        // looping on the tables ResultSet.
        while (tablesRS.next()) {
            String tableName = tablesRS.getString("TABLE_NAME");
            
            if (tableName != null && tableName.length() > 0 
            		&& (excludeTablesPattern == null || !excludeTablesPattern.matcher(tableName).find())
            		&& (includeTablesPattern == null || includeTablesPattern.matcher(tableName).find())
            		&& (subDSTableList == null || subDSTableList.size() == 0 || subDSTableList.contains(tableName))) {
            	
            	String catalog = tablesRS.getString(TABLE_CAT);
            	String schema = tablesRS.getString(TABLE_SCHEM);
            	JdbcMetaTableImpl tableLevel = new JdbcMetaTableImpl(md);
            	tableLevel.setId(tableName);
            	// The label swaps dots for underscores, e.g. "sales.orders" becomes
            	// "sales_orders", while the id keeps the dot; fillMetaTable and buildRelations
            	// later strip the id up to its first dot.
            	tableLevel.setLabel(tableName.replaceAll("\\.", "_"));
            	tableLevel.setParentLevel(root);
            	// Empty catalog or schema strings are not stored, so later lookups pass null to
            	// the driver, which JDBC treats as not narrowing by that part.
            	if(catalog!=null && catalog.length()>0){
            		tableLevel.addProperty("CATALOG", catalog);
            	}
            	if(schema!=null && schema.length()>0){
            		tableLevel.addProperty("SCHEMA", schema);
            	}
            	tables.add(tableLevel);
            	// Registering by id lets fillMetaTable detect column id collisions through
            	// getEntityById.
            	md.addMetaEntityToMap(tableLevel);
            }
        }
        return md;
    }

    /**
     * Replaces the items of one table level with its database columns, using a fresh connection.
     * Each column gets the full id "table.colId", a label, the fieldDbName, itemId and JdbcType
     * properties, JavaType when mapped, and an ObjectType resolved by objectTypeMapper.
     */
    protected void fillMetaTable(JdbcMetaTableImpl table) {
    	
    	JdbcMetaDataImpl md = table.getMetaData();
    	DataSource dataSource = md.getDataSource();
    	String catalog = null;
    	String schema = null;
    	if(table.getProperties()!=null){
	    	catalog = (String) table.getProperties().get("CATALOG");
	    	schema = (String) table.getProperties().get("SCHEMA");
    	}
    	
        String tableName = table.getId();
        String origTableName = tableName;
        int k;
        // Strips through the first dot only when it is not at index 0, e.g. "sales.orders" gives
        // "orders" and "a.b.c" gives "b.c".
        if((k = origTableName.indexOf("."))>0){
        	origTableName = origTableName.substring(k+1);
        }

        // The result is passed as the getColumns table name pattern.
        origTableName = formatTableName(origTableName);
        
        List columnItems = new ArrayList();
        // The list is attached before the query, so on a failure the table keeps whatever columns
        // were added before it.
        table.setItems(columnItems);
        
        Connection conn = null;
        try {

            conn = getConnectionFromDataSource(dataSource);
            DatabaseMetaData dbmd = conn.getMetaData();
            ResultSet rs = null;
            try {
                
            	// A null column pattern asks for every column of the table.
            	rs = dbmd.getColumns(catalog, schema, origTableName, null);
            	while (rs.next()) {
            		MetaItemImpl column = new MetaItemImpl();
            		String colName = rs.getString("COLUMN_NAME");
            		
                    //create an unique id where the escaping characters are replaced by underscore
                    String colId = colName;
                    String columnNameRegex = jdbcMetaConfiguration.getColumnNameEscapingRegexp();
                    Matcher m = Pattern.compile(".*[" + columnNameRegex + "].*").matcher(colName);
                    if (m.matches()) {
                        colId = colName.replaceAll(columnNameRegex, "_");
                    }
                    
                    String colFullId = tableName + "." + colId;
                    int l = 1;
                    String baseId = colId;
                    // Collisions are checked by full id against every entity registered in md, not
                    // only this table; e.g. if "orders.a_b" already exists, the next column
                    // becomes "orders.a_b_1".
                    while (md.getEntityById(colFullId) != null) {
                        colId = baseId + "_" + (l++);
                        colFullId = tableName + "." + colId;
                    }
                    column.setId(colFullId); //full id
                    column.setLabel(colName.replaceAll("\\.", "_")); //only the name
            		column.addProperty("fieldDbName", colName);
            		column.addProperty("itemId", colId);

					int typeCode = rs.getInt("DATA_TYPE");
                    String jdbcType = getJdbcTypeName(typeCode);                    
                    String dbVendorType = rs.getString("TYPE_NAME");
                    String javaType = jdbcMetaConfiguration.getJavaTypeForJdbcType(jdbcType, dbVendorType);
                    
                    // Unlike getColumnsFromJDBCQuery, the type here is an ObjectType resolved
                    // through objectTypeMapper, with NOT_SUPPORTED for unmapped types.
                    ObjectType objectType = javaType == null ? 
                            ObjectType.NOT_SUPPORTED : objectTypeMapper.getObjectType(javaType);
            		column.setType( objectType );
            		column.setParentLevel(table);
            		column.addProperty("JdbcType", jdbcType);
            		if (javaType != null) {
            			column.addProperty("JavaType", javaType);
            		}
            		columnItems.add(column);
            		// Registering the column makes later collision checks in this loop see it.
            		md.addMetaEntityToMap(column);
            	}
            } finally {
                if (rs != null) {
                    try { rs.close(); } catch (Exception ex) {}
                }
            }
        } catch (Exception ex) {
            log.error("Cannot get database meta info : " + dataSource.getURIString(), ex);
            throw new MetaDataException("Cannot get database meta info : " + dataSource.getURIString(), ex);
        } finally {
            if (conn != null) {
                try { conn.close(); } catch (Exception ex) {}
            }
        }

    }

    /**
     * Subclasses may override; the default doubles single quotes, e.g. "x'y" becomes "x''y".
     */
    protected String formatTableName(String origTableName) {
        //apply transformation after removing prefixes and post fixes
    	return origTableName.replace("'", "''");
    }

    /**
     * Returns the JDBC Type name associated with a java.sql.Types int value code.
     *
     * @param typeCode The type code
     * @return The name of the JDBC type
     */
    protected String getJdbcTypeName(int typeCode) {
        // Configured codes win over the standard java.sql.Types names; a code known to neither
        // returns null.
        if (jdbcMetaConfiguration.getCodeToJdbcTypeMapping().containsKey(typeCode)){
            return (String)jdbcMetaConfiguration.getCodeToJdbcTypeMapping().get(typeCode);
        }
        return JDBC_TYPES_BY_CODE.get(typeCode);
    }

    /**
     * Key for matching tables in buildRelations. The id concatenates null parts as the literal
     * "null", e.g. (null, "HR", "EMP") gives "null:HR.EMP", so two keys are equal only when
     * catalog, schema and name all match, null with null. toString omits null parts and gives
     * "HR.EMP".
     */
    private class TableId {
    	
    	final String catalog;
    	final String schema;
    	final String tableName;
    	final String id;
    	
    	public TableId(String catalog, String schema, String tableName){
    		this.catalog = catalog;
    		this.schema = schema;
    		this.tableName = tableName;
    		this.id = catalog +":" + schema + "."+tableName;
    	}

        @Override
        public int hashCode() {
        	return id.hashCode();
        }
        
        @Override
        public boolean equals(Object obj) {
        	if (obj instanceof TableId) {
        		return this.id.equals(((TableId)obj).id);
        	} else {
        		return false;
        	}
        }
        
        @Override
        public String toString() {
        	return (catalog == null?"":(catalog+":"))
        		+ (schema == null?"":(schema+"."))
        		+ tableName;
        }
    }
    
    /**
     * Finds foreign keys among the given tables over one connection. For each table it reads
     * getImportedKeys, keeps rows whose primary-key table is also in the list, and adds a
     * MetaRelationImpl(primary-key column, foreign-key column) when both columns are found among
     * the levels' items. The returned list may be empty, and a composite key yields one relation
     * per column pair.
     */
    public List buildRelations(List<MetaLevel> tables, JdbcMetaDataImpl metaData) {
    	
    	DataSource dataSource = metaData.getDataSource(); 
    	
        //organize first all tables in a map indexed by catalog, schema and tableName
        Map<TableId, MetaLevel> tableMap = new HashMap<TableId, MetaLevel>();
        for (MetaLevel table : tables) {
        	String catalog = null;
        	String schema = null;
        	if(table.getProperties()!=null){
	        	catalog = (String) table.getProperties().get("CATALOG");
	        	schema = (String) table.getProperties().get("SCHEMA");
        	}
        	
            // A "table" property takes precedence over the id as the database table name, and the
            // text through the first dot is then stripped the same way as in fillMetaTable.
            String tableName = table.getProperties() != null ? (String) table.getProperties().get("table") : null;
            if (tableName == null) {
                tableName = table.getId();
            }
            String origTableName = tableName;
            int k;
            if((k = origTableName.indexOf("."))>0){
            	origTableName = origTableName.substring(k+1);
            }
            // Two levels with the same key keep only the later one in the map.
            tableMap.put(new TableId(catalog, schema, origTableName), table);
        }

        List ret = new ArrayList();
        
        Connection conn = null;
        try {
        	
        	conn = getConnectionFromDataSource(dataSource);
			DatabaseMetaData dbmd = conn.getMetaData();
	        ResultSet rs = null;

    		for (TableId tid : tableMap.keySet()) {
    			MetaLevel table = tableMap.get(tid);

                try {
        			rs = dbmd.getImportedKeys(tid.catalog, tid.schema, tid.tableName);
                	
	        		while(rs.next()){
	        			// The primary-key catalog and schema are read only when this table's own
	        			// are non-null, so a key built from a level without them, with null parts,
	        			// still matches; e.g. for a level with no schema, a driver-reported schema
	        			// "HR" is replaced by null.
	        			String pkCat = tid.catalog != null ? rs.getString("PKTABLE_CAT") : null;
	        			String pkSchema = tid.schema != null ? rs.getString("PKTABLE_SCHEM") : null;
	        			String pkTableName = rs.getString("PKTABLE_NAME");
	        			
	        			String pkColName = rs.getString("PKCOLUMN_NAME");
	        			String fkColName = rs.getString("FKCOLUMN_NAME");
	
	        			TableId pkTableId = new TableId(pkCat, pkSchema, pkTableName);
	        			
	        			// Keys pointing to tables outside the given list are skipped.
	        			if (tableMap.containsKey(pkTableId)) {
	        				MetaLevel pkTable = tableMap.get(pkTableId);
	
	        				// Locate the columns in these tables (repository column lists, not database columns)
	        				MetaItem left = findColumnByName(pkTable, pkColName);
	        				MetaItem right = findColumnByName(table, fkColName);
	        				if (left != null && right != null) {
	        					//TODO define a JDBC relation object inside the jdbc package
	        					ret.add(new MetaRelationImpl(left, right));
	        				}
	        			}
	        		}
                	
                } finally {
                	if (rs != null) {
                        // The result set is closed after each table, whether or not the loop over
                        // it completed.
                        try { rs.close(); } catch (Exception ex) {};
        			}
                }
    			
        	}
        } catch (Exception ex) {            	 
            log.error("Cannot get database meta info : " + dataSource.getURIString(), ex);
            throw new MetaDataException("Cannot get database meta info : " + dataSource.getURIString(), ex);
        } finally {
            if (conn != null) {
                try { conn.close(); } catch (Exception ex) {}
            }
        }
        return ret;
    }
    
    /**
     * Matches by the column's full id first, then by its itemId property, returning the first item
     * that matches either; null if the table, name or item list is null, or nothing matches.
     */
    private MetaItem findColumnByName(MetaLevel table, String colName) {
        if (table != null && colName != null && table.getItems() != null) {
            for (Iterator iter = table.getItems().iterator(); iter.hasNext();) {
                MetaItem col = (MetaItem) iter.next();
                if (colName.equals(col.getId())) {
                    return col;
                }
                if (colName.equals(col.getProperties().get("itemId"))) {
                	return col;
                }
            }
        }
        return null;
    }

}
