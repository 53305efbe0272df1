/*
 * A group field for a hierarchy level. It adds an include-all flag and reads the hierarchy and
 * dimension names from its data source field. Two nested subclasses mark special levels: the
 * measures pseudo-level, whose instances all equal one another, and the all level.
 */
package com.brirenex.ji.adhoc_engine.query.field;

import com.brirenex.ji.adhoc_engine.model.datasource.DataSourceField;
import com.brirenex.ji.adhoc_engine.model.datasource.DataSourceLevel;

public class QueryLevel extends CommonQueryGroupField implements QueryGroupField {
    private boolean includeAll;

    public QueryLevel() {
    }

    public QueryLevel(String id, String categorizer, DataSourceLevel field) {
        super(id, categorizer, field);
    }

    public QueryLevel(String id, DataSourceField field) {
        super(id, field);
    }

    public boolean isIncludeAll() {
        return includeAll;
    }

    public void setIncludeAll(boolean includeAll) {
        this.includeAll = includeAll;
    }

    public String getHierarchyName() {
        DataSourceField field = getField();
        return field != null ? field.getHierarchyName() : null;
    }

    public String getDimensionName() {
        DataSourceField field = getField();
        if (field == null) {
            return null;
        }
        // Only a DataSourceLevel carries a dimension name. For any other field, the level's name
        // is used, which is its id or, when the id is null, the field name.
        if (field instanceof DataSourceLevel) {
            return ((DataSourceLevel) field).getDimensionName();
        }
        // last resort default
        return getName();
    }

    public static class LevelAggregationsRef extends QueryLevel {
        public static final String AGGREGATIONS_ID = "Measures";

        public LevelAggregationsRef(DataSourceField dataSourceField) {
            // No id is passed, so getName falls back to the data source field's name.
            super(null, dataSourceField);
        }

        @Override
        public boolean equals(Object o) {
            // Any two measures refs are equal, whatever their fields. hashCode stays consistent
            // with this by hashing a constant.
            return this == o || o instanceof LevelAggregationsRef;
        }

        @Override
        public int hashCode() {
            return AGGREGATIONS_ID.hashCode();
        }
    }

    public static class AllLevel extends QueryLevel {
        public AllLevel(String id, DataSourceField field) {
            super(id, field);
        }
    }
}
