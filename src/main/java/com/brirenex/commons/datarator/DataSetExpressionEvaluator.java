package com.brirenex.commons.datarator;

import com.brirenex.commons.dataset.DataSet;
import com.brirenex.commons.dataset.expr.ExpressionEvaluator;

/**
 * An expression evaluator bound to a data set, whose columns are the variables of the
 * expressions.
 */
public class DataSetExpressionEvaluator extends ExpressionEvaluator {

    private transient DataSet dataSet;

    public DataSetExpressionEvaluator() {
        super();
    }

    public DataSetExpressionEvaluator(ExpressionEvaluator base) {
        super(base);
    }

    public DataSet getDataSet() {
        return dataSet;
    }

    public void setDataSet(DataSet dataSet) {
        this.dataSet = dataSet;
    }
}
