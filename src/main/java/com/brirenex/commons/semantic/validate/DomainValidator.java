/*
 * Declares the validation entry points for domain definitions and the error codes their failures
 * are reported under. Each validate overload checks a different input: a whole semantic-layer data
 * source, a schema against a default data source id, a schema against a map of MetaData keyed by
 * string, or a schema against a security definition. validateDependencies checks a schema against
 * a data source URI. All of them report failure by throwing DomainValidateException. The
 * DomainDependents property is exposed through a getter and setter pair.
 */
package com.brirenex.commons.semantic.validate;

import com.brirenex.commons.semantic.Schema;
import com.brirenex.commons.semantic.SecurityDefinition;
import com.brirenex.commons.semantic.datasource.SemanticLayerDataSource;
import com.brirenex.commons.semantic.metaapi.MetaData;

import java.util.Map;

public interface DomainValidator {
    /**
     * Each code's value is its own name. DomainXMLValidatorImpl passes the literal
     * "INVALID_SECURITY_FILE", equal to the constant below, as a MessageSource key.
     */
    public static final String INVALID_PRESENTATION_LAYER = "INVALID_PRESENTATION_LAYER";
    public static final String RESOURCE_MISSING_FOR_PO = "RESOURCE_MISSING_FOR_PO";
    public static final String INVALID_RESOURCE_LAYER = "INVALID_RESOURCE_LAYER";
    public static final String DATASOURCE_MISSING_FOR_RESOURCE = "DATASOURCE_MISSING_FOR_RESOURCE";
    public static final String TABLE_MISSING_FOR_RESOURCE = "TABLE_MISSING_FOR_RESOURCE";
    public static final String FIELD_MISSING_FOR_RESOURCE = "FIELD_MISSING_FOR_RESOURCE";
    public static final String MULTIPLE_DATA_ISLANDS_FOR_GROUP = "MULTIPLE_DATA_ISLANDS_FOR_GROUP";
    public static final String INVALID_SECURITY_FILE = "INVALID_SECURITY_FILE";
    public static final String OBJECT_MISSING_FOR_SECURITY = "OBJECT_MISSING_FOR_SECURITY";
    public static final String RESOURCE_OBJECT_MISSING_FOR_SECURITY = "RESOURCE_OBJECT_MISSING_FOR_SECURITY";
    public static final String INVALID_DOMAIN_DATASOURCE = "INVALID_DOMAIN_DATASOURCE";
    public static final String RESOURCE_MISSING_FOR_RESOURCE = "RESOURCE_MISSING_FOR_RESOURCE";
    public static final String INVALID_SCHEMA = "INVALID_SCHEMA";
    public static final String IMPROPER_JOIN_ORDER = "IMPROPER_JOIN_ORDER";
    public static final String PO_ID_NOT_UNIQUE = "PO_ID_NOT_UNIQUE";
    public static final String RES_ID_NOT_UNIQUE = "RES_ID_NOT_UNIQUE";
    public static final String MISSING_DB_SCHEMA = "MISSING_DB_SCHEMA";
    public static final String CANNOT_EXECUTE_DOMAIN_QUERY = "CANNOT_EXECUTE_DOMAIN_QUERY";
    public static final String INVALID_FILTER_MISSING_FIELD = "INVALID_FILTER_MISSING_FIELD";
    public static final String INVALID_SECURITY_FILTER_MISSING_FIELD = "INVALID_SECURITY_FILTER_MISSING_FIELD";
    public static final String INVALID_FILTER = "INVALID_FILTER";
    public static final String INVALID_SECURITY_FILTER = "INVALID_SECURITY_FILTER";
    public static final String JOIN_TYPE_NOT_SUPPORTED = "JOIN_TYPE_NOT_SUPPORTED";

    /**
     * Declares no return value, so returning normally is the only sign that validation passed.
     */
    public void validate(SemanticLayerDataSource sds) throws DomainValidateException;

    public void validate(Schema aSchema, String defaultDataSourceId) throws DomainValidateException;

    public void validate(Schema aSchema, Map<String, MetaData> metadataMap) throws DomainValidateException;

    public void validate(Schema aSchema, SecurityDefinition secDef) throws DomainValidateException;

    public void validateDependencies(Schema aSchema, String dsUri) throws DomainValidateException;

    public DomainDependents getDomainDependents();

    public void setDomainDependents(DomainDependents domainDependents);
}
