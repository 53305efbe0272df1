/*
 * Stand-in for com.brirenex.jasperserver.dto.adhoc.query.field.ClientQueryLevel,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.dto.adhoc.query.field;

import com.brirenex.jasperserver.dto.adhoc.datasource.ClientDataSourceField;

public class ClientQueryLevel extends ClientQueryGroup {
    private String dimension;
    private String hierarchyName;
    private Boolean includeAll;

    @Override
    public ClientQueryLevel setId(String id) {
        super.setId(id);
        return this;
    }

    @Override
    public ClientQueryLevel setFieldName(String fieldName) {
        super.setFieldName(fieldName);
        return this;
    }

    @Override
    public ClientQueryLevel setCategorizer(String categorizer) {
        super.setCategorizer(categorizer);
        return this;
    }

    @Override
    public ClientQueryLevel setDataSourceField(ClientDataSourceField dataSourceField) {
        super.setDataSourceField(dataSourceField);
        return this;
    }

    public String getDimension() {
        return dimension;
    }

    public ClientQueryLevel setDimension(String dimension) {
        this.dimension = dimension;
        return this;
    }

    public String getHierarchyName() {
        return hierarchyName;
    }

    public ClientQueryLevel setHierarchyName(String hierarchyName) {
        this.hierarchyName = hierarchyName;
        return this;
    }

    public Boolean getIncludeAll() {
        return includeAll;
    }

    public ClientQueryLevel setIncludeAll(Boolean includeAll) {
        this.includeAll = includeAll;
        return this;
    }

    /**
     * The level over all members.
     */
    public static class ClientAllLevel extends ClientQueryLevel {
    }

    /**
     * The level that holds the aggregations (measures).
     */
    public static class ClientLevelAggregationsRef extends ClientQueryLevel {
        public ClientLevelAggregationsRef() {
            setId("__levelAggregations__");
        }
    }
}
