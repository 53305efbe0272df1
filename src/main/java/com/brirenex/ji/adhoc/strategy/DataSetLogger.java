/*
 * Writes a data set to the debug log: first the column list with property maps, then a tab-and-bar
 * header of column names, then each row numbered from 1 with values read by column name.
 */
package com.brirenex.ji.adhoc.strategy;

import com.brirenex.commons.datarator.ColumnInfo;
import com.brirenex.commons.dataset.DataSetException;
import com.brirenex.commons.dataset.DataSetIterator;

import java.util.List;

import org.apache.commons.logging.Log;

public class DataSetLogger {
    private Log log;

    public DataSetLogger(Log log) {
        this.log = log;
    }

    public void logDataSet(DataSetIterator iterator) {
        List<ColumnInfo> fields = iterator.getColumnInfoList();
        log.debug("dataset field list:");
        for(ColumnInfo f: fields) {
            log.debug(f.toString() + " " + f.getPropertyMap());
        }
        log.debug("data:");
        StringBuffer sb = new StringBuffer("\t| ");
        for(ColumnInfo c : fields){
            sb.append(c.getName() + "\t| ");
        }
        log.debug(sb.toString());
        // The row counter starts at 1 and goes up by one per logged row.
        int line = 1;
        try {
            // Consumes the iterator; a DataSetException stops logging with a warning instead of
            // propagating, and rows logged so far stay in the log.
            while(iterator.next()) {
                sb = new StringBuffer( line++ + ".\t| " );
                for(ColumnInfo c : fields){
                    sb.append(iterator.getObject(c.getName()));
                    sb.append("\t| ");
                }
                log.debug(sb.toString());
            }
        } catch (DataSetException e) {
            log.warn("error while logging", e);
        }
    }
}
