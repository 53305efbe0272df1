/*
 * Returns a level's own id when it has one. Otherwise it builds an id from the level's unique name
 * (for data source levels) or field name, plus a counter shared by all instances.
 */
package com.brirenex.ji.adhoc_engine.query.util;

import com.google.common.base.Joiner;
import com.brirenex.ji.adhoc_engine.model.datasource.DataSourceLevel;
import com.brirenex.ji.adhoc_engine.query.field.QueryLevel;

import java.io.Serializable;
import java.util.Arrays;

public class UniqueDimensionIdGenerationStrategy implements DimensionIdGenerationStrategy {

    private static long uniqueIndexCounter = 0L;

    @Override
    public String getDimensionId(QueryLevel level) {
        return getInternalUniqueName(level);
    }

    private String getInternalUniqueName(QueryLevel level) {
        return level.getId() != null ? level.getId() : generateId(level);
    }

    private static synchronized String generateId(QueryLevel level) {
        String fieldName = level.getField() instanceof DataSourceLevel
                ? ((DataSourceLevel) level.getField()).getUniqueName()
                : level.getFieldName();
        // The counter is read and incremented under the class lock. Field "Store" with counter 3
        // yields "Store_3", and a null name is skipped, yielding just "3".
        return Joiner.on("_").skipNulls().join(Arrays.<Serializable>asList(fieldName, uniqueIndexCounter++));

    }
}
