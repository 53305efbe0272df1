/*
 * Validation failure for a database entity that was not found. It records the data source,
 * optionally the table and field, and the id of the referencing object. Constructors chain from
 * the widest to the narrowest, so the fields a shorter constructor omits stay null.
 */
package com.brirenex.commons.semantic.validate;

import com.brirenex.commons.semantic.Schema;

public class MissingDatabaseEntity extends DomainValidateException {
    protected String datasourceId;
    protected String tableName;
    protected String fieldName;
    protected String referencingObjectId;
    protected Schema schema;

    /**
     * Narrowest form: only the data source and the referencing object are set, while tableName and
     * fieldName stay null.
     */
    public MissingDatabaseEntity(String message, String datasourceId, String referencingObjectId) {
        super(message);
        this.datasourceId = datasourceId;
        this.referencingObjectId = referencingObjectId;
    }

    public MissingDatabaseEntity(String message, String datasourceId, String tableName, String referencingObjectId) {
        this(message, datasourceId, referencingObjectId);
        this.tableName = tableName;
    }

    /**
     * Example: (msg, "ds1", "T", "F", "obj") delegates to the four-argument form, which sets
     * tableName to "T", and then sets fieldName to "F".
     */
    public MissingDatabaseEntity(String message, String datasourceId, String tableName, String fieldName, String referencingObjectId) {
        this(message, datasourceId, tableName, referencingObjectId);
        this.fieldName = fieldName;
    }

    /**
     * @return the datasourceId
     */
    public String getDatasourceId() {
        return datasourceId;
    }

    /**
     * @return the fieldName
     */
    public String getFieldName() {
        return fieldName;
    }

    /**
     * @return the referencingObjectId
     */
    public String getReferencingObjectId() {
        return referencingObjectId;
    }

    /**
     * @return the tableName
     */
    public String getTableName() {
        return tableName;
    }

    /**
     * @return the schema whose validation found the entity missing
     */
    public Schema getSchema() {
        return schema;
    }

    /**
     * No constructor sets the schema, so it stays null unless this is called.
     */
    public void setSchema(Schema schema) {
        this.schema = schema;
    }

}
