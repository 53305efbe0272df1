/*
 * Contract for building a wrapped report data set from an ad hoc state, a compiled query and
 * parameter values. Implementations may throw any exception.
 */
package com.brirenex.ji.adhoc.report;

import com.brirenex.ji.adhoc.AdhocUnifiedState;
import com.brirenex.ji.adhoc.query.CompiledQuery;

import java.util.Map;

public interface ReportDatasetGenerator<DS extends ReportDataSetWrapper> {
    public DS generate(AdhocUnifiedState adhocState, CompiledQuery compiledQuery, Map parameterValues) throws Exception;
}
