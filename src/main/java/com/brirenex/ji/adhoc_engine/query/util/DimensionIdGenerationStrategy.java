/*
 * Contract for deriving the dimension id used for a query level.
 */
package com.brirenex.ji.adhoc_engine.query.util;

import com.brirenex.ji.adhoc_engine.query.field.QueryLevel;

public interface DimensionIdGenerationStrategy {
    String getDimensionId(QueryLevel level);
}
