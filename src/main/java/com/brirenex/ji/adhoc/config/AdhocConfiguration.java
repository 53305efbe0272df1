package com.brirenex.ji.adhoc.config;

/**
 * Holds Ad Hoc display and OLAP filter settings; the field defaults apply until a setter is
 * called.
 */
public class AdhocConfiguration
{
    // Option to display both zero and N/A as zero when there is no aggregate value available for a specific cell.
    private boolean displayNullAsZeroForAggregateValue = true;
    // Max number of filters allowed for Ad Hoc OLAP.
    private int adhocOlapMaxFilters = Integer.MAX_VALUE;

    public boolean isDisplayNullAsZeroForAggregateValue() {
        return displayNullAsZeroForAggregateValue;
    }

    public void setDisplayNullAsZeroForAggregateValue(boolean displayNullAsZeroForAggregateValue) {
        this.displayNullAsZeroForAggregateValue = displayNullAsZeroForAggregateValue;
    }

    /**
     * Stored without any range check, so zero or negative values are kept exactly as given.
     */
    public void setAdhocOlapMaxFilters(int adhocOlapMaxFilters) {
        this.adhocOlapMaxFilters = adhocOlapMaxFilters;
    }

    public int getAdhocOlapMaxFilters() {
        return adhocOlapMaxFilters;
    }
}
