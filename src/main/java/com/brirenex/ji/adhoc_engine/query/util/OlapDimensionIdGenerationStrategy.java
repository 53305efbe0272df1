/*
 * Uses the level's dimension name as its id, so levels of one dimension share an id.
 */
package com.brirenex.ji.adhoc_engine.query.util;

import com.brirenex.ji.adhoc_engine.query.field.QueryLevel;

public class OlapDimensionIdGenerationStrategy implements DimensionIdGenerationStrategy{
    @Override
    public String getDimensionId(QueryLevel level) {
        return level.getDimensionName();
    }
}
