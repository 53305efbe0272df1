package com.brirenex.commons.semantic.metaapi.impl.jdbc;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

/**
 * Settings for reading JDBC metadata: which tables and table types are listed, how column names
 * become ids, and which Java type each JDBC type (or database vendor type) is read as.
 */
public class JdbcMetaConfiguration {

    private String excludeTablesPattern;
    private String includeTablesPattern;
    private List tableTypes = new ArrayList(Arrays.asList("TABLE", "VIEW"));
    private boolean includeSynonymsForOracle;
    private boolean useColumnLabelInDerivedTables = true;
    /**
     * Used both inside a character class (to test a name) and as a whole expression (to replace
     * the characters), so it must read the same either way.
     */
    private String columnNameEscapingRegexp = "\\W";
    /** java.sql.Types code => JDBC type name, for codes the standard names do not cover */
    private Map codeToJdbcTypeMapping = new HashMap();
    /** database vendor type name => Java type; checked before the JDBC type mapping */
    private Map dbVendorTypeToJavaTypeMapping = new HashMap();
    /** JDBC type name => Java type */
    private Map jdbcTypeToJavaTypeMapping = new LinkedHashMap();

    public JdbcMetaConfiguration() {
        Map m = jdbcTypeToJavaTypeMapping;
        m.put("CHAR", "java.lang.String");
        m.put("VARCHAR", "java.lang.String");
        m.put("LONGVARCHAR", "java.lang.String");
        m.put("NCHAR", "java.lang.String");
        m.put("NVARCHAR", "java.lang.String");
        m.put("LONGNVARCHAR", "java.lang.String");
        m.put("CLOB", "java.lang.String");
        m.put("NCLOB", "java.lang.String");
        m.put("BIT", "java.lang.Boolean");
        m.put("BOOLEAN", "java.lang.Boolean");
        m.put("TINYINT", "java.lang.Byte");
        m.put("SMALLINT", "java.lang.Short");
        m.put("INTEGER", "java.lang.Integer");
        m.put("BIGINT", "java.lang.Long");
        m.put("REAL", "java.lang.Float");
        m.put("FLOAT", "java.lang.Double");
        m.put("DOUBLE", "java.lang.Double");
        m.put("NUMERIC", "java.math.BigDecimal");
        m.put("DECIMAL", "java.math.BigDecimal");
        m.put("DATE", "java.sql.Date");
        m.put("TIME", "java.sql.Time");
        m.put("TIMESTAMP", "java.sql.Timestamp");
    }

    /**
     * @return the Java type to read a column as, or null when the type is not supported
     */
    public String getJavaTypeForJdbcType(String jdbcType, String dbVendorType) {
        if (dbVendorType != null && dbVendorTypeToJavaTypeMapping.containsKey(dbVendorType)) {
            return (String) dbVendorTypeToJavaTypeMapping.get(dbVendorType);
        }
        return jdbcType == null ? null : (String) jdbcTypeToJavaTypeMapping.get(jdbcType);
    }

    /**
     * @return every Java type a column can be read as, each once
     */
    public List getSupportedJavaTypes() {
        LinkedHashSet types = new LinkedHashSet(jdbcTypeToJavaTypeMapping.values());
        types.addAll(dbVendorTypeToJavaTypeMapping.values());
        return new ArrayList(types);
    }

    public String getExcludeTablesPattern() {
        return excludeTablesPattern;
    }

    public void setExcludeTablesPattern(String excludeTablesPattern) {
        this.excludeTablesPattern = excludeTablesPattern;
    }

    public String getIncludeTablesPattern() {
        return includeTablesPattern;
    }

    public void setIncludeTablesPattern(String includeTablesPattern) {
        this.includeTablesPattern = includeTablesPattern;
    }

    public List getTableTypes() {
        return tableTypes;
    }

    public void setTableTypes(List tableTypes) {
        this.tableTypes = tableTypes;
    }

    public boolean isIncludeSynonymsForOracle() {
        return includeSynonymsForOracle;
    }

    public void setIncludeSynonymsForOracle(boolean includeSynonymsForOracle) {
        this.includeSynonymsForOracle = includeSynonymsForOracle;
    }

    public boolean isUseColumnLabelInDerivedTables() {
        return useColumnLabelInDerivedTables;
    }

    public void setUseColumnLabelInDerivedTables(boolean useColumnLabelInDerivedTables) {
        this.useColumnLabelInDerivedTables = useColumnLabelInDerivedTables;
    }

    public String getColumnNameEscapingRegexp() {
        return columnNameEscapingRegexp;
    }

    public void setColumnNameEscapingRegexp(String columnNameEscapingRegexp) {
        this.columnNameEscapingRegexp = columnNameEscapingRegexp;
    }

    public Map getCodeToJdbcTypeMapping() {
        return codeToJdbcTypeMapping;
    }

    public void setCodeToJdbcTypeMapping(Map codeToJdbcTypeMapping) {
        this.codeToJdbcTypeMapping = codeToJdbcTypeMapping;
    }

    public Map getDbVendorTypeToJavaTypeMapping() {
        return dbVendorTypeToJavaTypeMapping;
    }

    public void setDbVendorTypeToJavaTypeMapping(Map dbVendorTypeToJavaTypeMapping) {
        this.dbVendorTypeToJavaTypeMapping = dbVendorTypeToJavaTypeMapping;
    }

    public Map getJdbcTypeToJavaTypeMapping() {
        return jdbcTypeToJavaTypeMapping;
    }

    public void setJdbcTypeToJavaTypeMapping(Map jdbcTypeToJavaTypeMapping) {
        this.jdbcTypeToJavaTypeMapping = jdbcTypeToJavaTypeMapping;
    }
}
