/*
 * Carries the state shared by the legacy schema converters: the client schema, whose resources
 * resolve reference paths, the legacy SchemaImpl, whose resources are found by id, and three name
 * strings. Setters return the context so calls can be chained, and equals, hashCode and toString
 * cover all five fields.
 */
package com.brirenex.ji.remote.converters.domain.schema;

import com.brirenex.commons.semantic.impl.SchemaImpl;
import com.brirenex.jasperserver.dto.resources.domain.Schema;

public class LegacySchemaContext {
    private String dbSchemaAlias;
    private String dbSchemaName;
    private String dataSourceAlias;
    private Schema schema;
    private SchemaImpl legacySchema;

    public String getDbSchemaAlias() {
        return dbSchemaAlias;
    }

    /**
     * Returns this, so setters chain, as in new
     * LegacySchemaContext().setSchema(s).setLegacySchema(l).
     */
    public LegacySchemaContext setDbSchemaAlias(String dbSchemaAlias) {
        this.dbSchemaAlias = dbSchemaAlias;
        return this;
    }

    public String getDbSchemaName() {
        return dbSchemaName;
    }

    public LegacySchemaContext setDbSchemaName(String dbSchemaName) {
        this.dbSchemaName = dbSchemaName;
        return this;
    }

    public String getDataSourceAlias() {
        return dataSourceAlias;
    }

    public LegacySchemaContext setDataSourceAlias(String dataSourceAlias) {
        this.dataSourceAlias = dataSourceAlias;
        return this;
    }

    public Schema getSchema() {
        return schema;
    }

    public LegacySchemaContext setSchema(Schema schema) {
        this.schema = schema;
        return this;
    }

    public SchemaImpl getLegacySchema() {
        return legacySchema;
    }

    public LegacySchemaContext setLegacySchema(SchemaImpl legacySchema) {
        this.legacySchema = legacySchema;
        return this;
    }

    /**
     * Fields are compared pairwise, with null equal only to null; both schemas are compared with
     * their own equals.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof LegacySchemaContext)) return false;

        LegacySchemaContext that = (LegacySchemaContext) o;

        if (dataSourceAlias != null ? !dataSourceAlias.equals(that.dataSourceAlias) : that.dataSourceAlias != null)
            return false;
        if (dbSchemaAlias != null ? !dbSchemaAlias.equals(that.dbSchemaAlias) : that.dbSchemaAlias != null)
            return false;
        if (dbSchemaName != null ? !dbSchemaName.equals(that.dbSchemaName) : that.dbSchemaName != null) return false;
        if (legacySchema != null ? !legacySchema.equals(that.legacySchema) : that.legacySchema != null) return false;
        if (schema != null ? !schema.equals(that.schema) : that.schema != null) return false;

        return true;
    }

    /**
     * A 31-based hash with 0 for null fields. Every field is settable, so changing one after the
     * context is used as a hash key changes its hash.
     */
    @Override
    public int hashCode() {
        int result = dbSchemaAlias != null ? dbSchemaAlias.hashCode() : 0;
        result = 31 * result + (dbSchemaName != null ? dbSchemaName.hashCode() : 0);
        result = 31 * result + (dataSourceAlias != null ? dataSourceAlias.hashCode() : 0);
        result = 31 * result + (schema != null ? schema.hashCode() : 0);
        result = 31 * result + (legacySchema != null ? legacySchema.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return "LegacySchemaContext{" +
                "dbSchemaAlias='" + dbSchemaAlias + '\'' +
                ", dbSchemaName='" + dbSchemaName + '\'' +
                ", dataSourceAlias='" + dataSourceAlias + '\'' +
                ", schema=" + schema +
                ", legacySchema=" + legacySchema +
                '}';
    }
}
