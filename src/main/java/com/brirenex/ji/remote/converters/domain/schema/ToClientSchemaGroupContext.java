/*
 * Mutable options object for client-side group conversion, such as TableGroupConverter.toClient.
 * It holds the database schemas, data source name, resource elements and expression conversion
 * mode. Each setter returns the same instance, so options can be chained. Equality and hash code
 * cover all four fields and treat two nulls as equal.
 */
package com.brirenex.ji.remote.converters.domain.schema;

import com.brirenex.jasperserver.dto.resources.domain.ResourceElement;
import com.brirenex.ji.remote.domel.ExpressionToClientConverter;

import java.util.List;

public class ToClientSchemaGroupContext {
    /**
     * Schema names whose prefixes TableGroupConverter strips from table ids.
     */
    private List<String> schemas;
    private String dataSourceName;
    private List<ResourceElement> resources;
    private ExpressionToClientConverter.Mode expressionConversionMode;

    public List<String> getSchemas() {
        return schemas;
    }

    public ToClientSchemaGroupContext setSchemas(List<String> schemas) {
        this.schemas = schemas;
        return this;
    }

    public String getDataSourceName() {
        return dataSourceName;
    }

    public ToClientSchemaGroupContext setDataSourceName(String dataSourceName) {
        this.dataSourceName = dataSourceName;
        return this;
    }

    public List<ResourceElement> getResources() {
        return resources;
    }

    public ToClientSchemaGroupContext setResources(List<ResourceElement> resources) {
        this.resources = resources;
        return this;
    }

    public ExpressionToClientConverter.Mode getExpressionConversionMode() {
        return expressionConversionMode;
    }

    public ToClientSchemaGroupContext setExpressionConversionMode(ExpressionToClientConverter.Mode expressionConversionMode) {
        this.expressionConversionMode = expressionConversionMode;
        return this;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ToClientSchemaGroupContext that = (ToClientSchemaGroupContext) o;

        // Lists are compared with their own equals, so both element order and element equality
        // matter.
        if (schemas != null ? !schemas.equals(that.schemas) : that.schemas != null) return false;
        if (dataSourceName != null ? !dataSourceName.equals(that.dataSourceName) : that.dataSourceName != null)
            return false;
        if (resources != null ? !resources.equals(that.resources) : that.resources != null) return false;
        return expressionConversionMode == that.expressionConversionMode;
    }

    @Override
    public int hashCode() {
        // Folds the same four fields as equals with a multiplier of 31, each null counting as
        // zero, which keeps hashCode consistent with equals.
        int result = schemas != null ? schemas.hashCode() : 0;
        result = 31 * result + (dataSourceName != null ? dataSourceName.hashCode() : 0);
        result = 31 * result + (resources != null ? resources.hashCode() : 0);
        result = 31 * result + (expressionConversionMode != null ? expressionConversionMode.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        // Prints the resources in full through their own toString, so the output grows with the
        // schema.
        return "ToClientSchemaGroupContext{" +
                "schemas=" + schemas +
                ", dataSourceName='" + dataSourceName + '\'' +
                ", resources=" + resources +
                ", expressionConversionMode=" + expressionConversionMode +
                '}';
    }
}
