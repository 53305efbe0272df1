/*
 * Spring component that picks a data set from an already compiled query according to the ad hoc
 * mode. It rejects the result when the query hit its row limit, and otherwise wraps it for
 * reporting. parameterValues is never read.
 */
package com.brirenex.ji.adhoc.report;

import com.brirenex.commons.dataset.DataSet;
import com.brirenex.commons.util.QueryExecutionTooManyRowsException;
import com.brirenex.ji.adhoc.AdhocUnifiedState;
import com.brirenex.ji.adhoc.query.CompiledQuery;
import com.brirenex.ji.adhoc.strategy.AbstractCompiledQuery;

import java.util.Map;

import org.springframework.stereotype.Component;

@Component
public class TabularReportDatasetGenerator implements ReportDatasetGenerator<TabularReportDataSetWrapper> {

    @Override
    public TabularReportDataSetWrapper generate(AdhocUnifiedState adhocState, CompiledQuery compiledQuery, Map parameterValues) throws Exception {
        final DataSet ds;

        // Both crosstab modes use the unrolled data set, and every other mode uses the runtime
        // one. A null mode throws NullPointerException here.
        if (adhocState.getMode().equals("crosstab") || adhocState.getMode().equals("olap_crosstab")) {
            ds = compiledQuery.getUnrolledDataset();
        } else {
            ds = compiledQuery.getRuntimeDataSet();
        }

        // The cast requires an AbstractCompiledQuery, and other implementations fail with
        // ClassCastException. The limit check runs after the data set is fetched, and the
        // exception carries the query's maximum row count.
        if (((AbstractCompiledQuery)compiledQuery).hitMaxRows()) {
            throw new QueryExecutionTooManyRowsException(compiledQuery.getExecutionQuery().getMaxReturnedRows());
        }

        return new TabularReportDataSetWrapper(ds);
    }
}
