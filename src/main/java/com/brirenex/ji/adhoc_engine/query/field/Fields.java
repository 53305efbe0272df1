/*
 * Static factories for query fields, each wrapping a new DataSourceField or DataSourceLevel built
 * from the given names. Plain fields, aggregated measures, group fields, multi-groups and levels
 * differ only in the query type and the data source constructor they use. The measures level is a
 * LevelAggregationsRef with no id, built over the data source's measure level.
 */
package com.brirenex.ji.adhoc_engine.query.field;

import com.brirenex.ji.adhoc_engine.model.datasource.DataSourceField;
import com.brirenex.ji.adhoc_engine.model.datasource.DataSourceFields;
import com.brirenex.ji.adhoc_engine.model.datasource.DataSourceLevel;

public class Fields {
    public static QueryField field(String id, String dsField, String type, String format) {
        return new QueryField(id, new DataSourceField(dsField, type, format));
    }

    /**
     * Same as the four-argument form, with a null format.
     */
    public static QueryField field(String id, String dsField, String type) {
        return new QueryField(id, new DataSourceField(dsField, type, null));
    }

    public static QueryAggregatedField aggForDataSourceField(String id, String datasourceField) {
        // A DataSourceField passes the check in QueryAggregatedField's constructor, so this call
        // does not throw.
        return new QueryAggregatedField<DataSourceField>(id, new DataSourceField(datasourceField));
    }

    public static QueryGroupField groupField(String id, String dsField) {
        return new CommonQueryGroupField(id, null, new DataSourceField(dsField));
    }

    public static QueryGroupField groupField(String id, String dsField, String hierarchyName) {
        // Delegates to the four-argument form with a null categorizer.
        return groupField(id, null, dsField, hierarchyName);
    }

    public static QueryGroupField groupField(String id, String categorizer, String dsField, String hierarchyName) {
        return new CommonQueryGroupField(id, categorizer, new DataSourceField(dsField, hierarchyName));
    }

    public static QueryGroupField multiGroup(String id, String dsField) {
        return new CommonQueryGroupField(id, new DataSourceField(dsField));
    }

    public static QueryLevel level(String id, String dsField, String dimensionName) {
        return new QueryLevel(id, new DataSourceLevel(dsField, dimensionName));
    }

    public static QueryLevel level(String id, String filedAndDimensionName) {
        // One name serves as both field and dimension: level("r", "Region") uses Region for both.
        return new QueryLevel(id, new DataSourceLevel(filedAndDimensionName, filedAndDimensionName));
    }

    // For the measures level
    public static QueryLevel measureLevel() {
        return new QueryLevel.LevelAggregationsRef(DataSourceFields.dataSourceMeasureLevel());
    }
}
