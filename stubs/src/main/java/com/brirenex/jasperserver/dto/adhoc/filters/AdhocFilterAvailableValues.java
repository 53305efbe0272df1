/*
 * Stand-in for com.brirenex.jasperserver.dto.adhoc.filters.AdhocFilterAvailableValues,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.dto.adhoc.filters;

import com.brirenex.jasperserver.dto.reports.inputcontrols.InputControlOption;
import java.util.List;

/**
 * A page of values for an ad hoc filter and, when counted, the total number of values.
 */
public class AdhocFilterAvailableValues {
    private Integer total;
    private List<InputControlOption> data;

    public AdhocFilterAvailableValues() {
    }

    public AdhocFilterAvailableValues(Integer total, List<InputControlOption> data) {
        this.total = total;
        this.data = data;
    }

    public Integer getTotal() {
        return total;
    }

    public List<InputControlOption> getData() {
        return data;
    }
}
