/*
 * Converts column-oriented data, a map from column name to its list of values, into a row-oriented
 * QueryResult. Column names follow the map's key order. Rows are built index by index across all
 * columns until no column has a value at that index, and shorter columns are padded with null.
 * Time and Date values become ISO strings when the target is JSON; otherwise times become
 * TimeString objects and dates pass through unchanged.
 */
package com.brirenex.ji.jaxrs.query;

import com.brirenex.jasperserver.dto.common.TimeString;
import com.brirenex.jasperserver.dto.query.QueryResult;
import com.brirenex.jasperserver.dto.query.QueryResultRow;

import java.sql.Time;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.ws.rs.core.MediaType;

import org.joda.time.format.ISODateTimeFormat;
import org.springframework.stereotype.Component;

@Component("domainQueryResultAdapter")
public class DomainQueryResultConverter {

    /**
     * Because callers pass data.keySet() as keys, every lookup finds a list, and the array order
     * matches the names order.
     */
    private List<Object>[] getColsValuesArray(List<String> keys, Map<String, List<Object>> data) {
        List<List<Object>> cols = new ArrayList<List<Object>>();
        for (String key : keys) {
            cols.add(data.get(key));
        }
        return cols.toArray(new List[]{});
    }

    public QueryResult toQueryResult(Map<String, List<Object>> data, MediaType targetMediaType){
        QueryResult res = new QueryResult();
        res.getNames().addAll(data.keySet());
        int iRow = 0;
        boolean wasInRange;
        List<Object>[] cols = getColsValuesArray(res.getNames(), data);
        // Only the exact JSON media type yields string values; any other type, such as XML, keeps
        // typed values.
        boolean asString = targetMediaType.equals(MediaType.APPLICATION_JSON_TYPE);
        // E.g. columns a=[1,2] and b=[x] give row 0 [1,x] and row 1 [2,null]; at index 2 no column
        // is in range, so that row is dropped and the loop ends. An empty map produces no rows.
        do {
            wasInRange = false;
            QueryResultRow row = new QueryResultRow();
            for (int i = 0; i < cols.length; i++) {
                List<Object> colData = cols[i];
                if(colData.size() > iRow) {
                    wasInRange = true;
                    row.getValues().add(convertValue(colData.get(iRow), asString));
                } else {
                    row.getValues().add(null);
                }
            }
            if(wasInRange) res.getRows().add(row);
            iRow++;
        } while (wasInRange);
        return res;
    }

    private Object convertValue(Object val, boolean asString) {
        // Time must be tested before Date because java.sql.Time extends java.util.Date; in the
        // reverse order, times would be formatted as full date-times.
        if(val instanceof Time) {
            Time time = (Time) val;
            return convertTime(time, asString);
        } else if(val instanceof Date) {
            Date date = (Date) val;
            return convertDateTime(date, asString);
        } else {
            return val;
        }
    }

    private Object convertTime(Time time, boolean asString) {
        // Formats the time-of-day part without milliseconds.
        String timeStr = ISODateTimeFormat.timeNoMillis().print(time.getTime());
        if(asString) {
            return timeStr;
        } else {
            return new TimeString(timeStr);
        }
    }

    private Object convertDateTime(Date date, boolean asString) {
        if(asString) {
            // For JSON, the Date becomes an ISO date-time string without milliseconds; for other
            // targets, it is returned unchanged.
            return ISODateTimeFormat.dateTimeNoMillis().print(date.getTime());
        } else {
            return date;
        }
    }
}
