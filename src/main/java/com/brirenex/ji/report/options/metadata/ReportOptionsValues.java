package com.brirenex.ji.report.options.metadata;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The stored values of report options, one per input control of the report, in control order.
 */
public class ReportOptionsValues implements Serializable {

    private final List<ReportOptionsValue> values = new ArrayList<ReportOptionsValue>();

    public void addValue(ReportOptionsValue value) {
        values.add(value);
    }

    public List<ReportOptionsValue> getValues() {
        return values;
    }
}
