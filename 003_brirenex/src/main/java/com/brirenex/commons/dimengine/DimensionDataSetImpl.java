package com.brirenex.commons.dimengine;

import com.brirenex.commons.datarator.WorkingDataSet;
import com.brirenex.commons.query.Query;

/**
 * The crosstab form of a working data set.
 */
public class DimensionDataSetImpl implements DimensionDataSet {

    private transient WorkingDataSet workingDataSet;
    private transient Query executionQuery;
    private boolean rowLimitExceeded;

    public DimensionDataSetImpl() {
    }

    public DimensionDataSetImpl(WorkingDataSet workingDataSet) {
        this.workingDataSet = workingDataSet;
    }

    public WorkingDataSet getWorkingDataSet() {
        return workingDataSet;
    }

    public Query getExecutionQuery() {
        return executionQuery;
    }

    public void setExecutionQuery(Query executionQuery) {
        this.executionQuery = executionQuery;
    }

    public boolean isRowLimitExceeded() {
        return rowLimitExceeded;
    }

    public void setRowLimitExceeded(boolean rowLimitExceeded) {
        this.rowLimitExceeded = rowLimitExceeded;
    }
}
