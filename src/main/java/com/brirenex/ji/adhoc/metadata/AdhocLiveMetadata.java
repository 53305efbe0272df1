/*
 * Wraps a ColumnDataSet as ad hoc metadata, using its column info as the base field list and
 * returning it from getDataSet.
 */
package com.brirenex.ji.adhoc.metadata;

import com.brirenex.commons.dataset.ColumnDataSet;
import com.brirenex.ji.adhoc.service.AdhocEngineService;

import java.util.Locale;
import java.util.TimeZone;

public class AdhocLiveMetadata extends AdhocTopicMetadata {
    
    private ColumnDataSet dataSet;

    public AdhocLiveMetadata(AdhocEngineService adhocEngine, Locale currentLocale,
            TimeZone timeZone, ColumnDataSet dataSet) {
        super(adhocEngine, currentLocale, timeZone);
        this.dataSet = dataSet;

        setBaseFieldList (dataSet.getColumnInfoList());
        
        // initDatasource has an empty body, so no datasource is resolved here.
        initDatasource();
    }

    void initDatasource()
    {
    }
    
    public ColumnDataSet getDataSet() {
        return dataSet;
    }
}
