/*
 * Shared string names used across the metadata API; MetaEntity extends this interface, so entities
 * and items can use the names unqualified. Several constants share one value, which makes them
 * interchangeable as keys.
 */
package com.brirenex.commons.semantic.metaapi;

public interface MetaDataConstants {

    /**
     * Same value as PROP_JDBC_TYPE, so either name gives the same string.
     */
    public static final String JDBC_TYPE = "JdbcType";

    /**
     * Same value as PROP_JAVA_TYPE.
     */
    public static final String JAVA_TYPE = "JavaType";

    public static final String DATASOURCE_VENDOR = "DSVendor";

    public static final String DATASOURCE_VERSION = "DSVersion";

    public static final String NAME_QUOTE_CHAR = "NameQuoteChar";

    public static final String VALUE_QUOTE_CHAR = "ValueQuoteChar";

    /**
     * The plural DB_SCHEMAS and DB_CATALOGS differ from SCHEMA and CATALOG below, so singular and
     * plural forms are distinct keys.
     */
    public static final String DB_SCHEMAS = "DB_SCHEMAS";

    public static final String DB_CATALOGS = "DB_CATALOGS";

    public static final String SCHEMA = "SCHEMA";

    public static final String CATALOG = "CATALOG";

    public static final String RESOURCE_ID = "resourceId";

    public static final String CROSS_TABLE_FIELDS_LEVEL_ID = "crossTableFieldsLevel";

    public static final String PROP_DATA_SOURCE = "dataSource";

    public static final String PROP_DATA_SOURCE_ID = "datasourceId";

    public static final String PROP_DATA_SOURCE_REPO_ID = "repoId";

    public static final String PROP_TABLE = "table";

    public static final String PROP_ITEM_ID = "itemId";

    public static final String PROP_ORIGINAL_ID = "originalId";

    public static final String PROP_FIELD_DB_NAME = "fieldDbName";

    public static final String PROP_JAVA_TYPE = "JavaType";

    public static final String PROP_JDBC_TYPE = "JdbcType";

    public static final String PROP_DATA_SET_TYPE = "dataSetType";

    public static final String PROP_QUERY = "query";

    public static final String PROP_QUERY_LANGUAGE = "queryLanguage";

    public static final String PROP_DATA_SET_EXPRESSION = "expression";

    public static final String PROP_IS_ISLAND = "isIsland";

    public static final String PROP_IS_CONSTANT = "isConstant";

    public static final String PROP_ISLAND_ID = "islandId";

    public static final String PROP_IS_INVALID = "isInvalid";

    public static final String PROP_DIMENSION_OR_MEASURE = "dimensionOrMeasure";

    public static final String PROP_DEFAULT_MASK = "defaultMask";

    public static final String PROP_DEFAULT_AGGREGATION_FUNCTION = "defaultAggregationFunction";

    public static final String PROP_SUPPORTS_MIXED_CASE_QUOTED_IDENTIFIERS = "supportsMixedCaseQuotedIdentifiers";

    public static final String PROP_SUPPORTS_FULL_OUTER_JOINS = "supportsFullOuterJoins";


    public static final String PK_SIDE = "PKSide";

    public static final String FK_SIDE = "FKSide";

    /**
     * Value is "type", distinct from the "JavaType" of JAVA_TYPE, so the two are not
     * interchangeable.
     */
    public static final String FIELD_JAVA_TYPE = "type";

}
