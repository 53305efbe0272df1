/*
 * Turns a column-oriented query result into a row-oriented result set of strings. Each map key is
 * a column name mapped to a list of that column's values. The column order comes from the map's
 * key iteration order.
 */
package com.brirenex.ji.ws.axis2.domain;

import com.brirenex.ji.ws.axis2.domain.generate.DataRow;
import com.brirenex.ji.ws.axis2.domain.generate.ResultSetData;

import java.text.Format;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class ResultSetDataAssembler {

    public ResultSetData convert(Map result, Format dateFormat) {
        ResultSetData resultSetData = new ResultSetData();

        // A null or empty map yields zero names and no data rows set at all.
        if (result != null && !result.isEmpty()) {
            List nameList = new ArrayList(result.keySet());
            String names[] = (String[]) nameList.toArray(new String[nameList.size()]);
            resultSetData.setNames(names);
            
            int colNum = names.length;
            // Row count is taken from the first column alone, so every other column list must have
            // at least that many entries; e.g. {a:[1,2], b:[x,y]} gives rows ["1","x"] and
            // ["2","y"].
            int rowNum = ((List) result.get(names[0])).size();

            DataRow rows[] = new DataRow[rowNum];
            for (int r = 0; r < rowNum; r++) {
                String[] data = new String[colNum];
                for (int i = 0; i < colNum; i++) {
                    List oneColValues = (List) result.get(names[i]);
                    Object value = oneColValues.get(r);
                    // Null cells stay null rather than becoming the text "null".
                    if (value == null) {
                        data[i] = null;
                    } else if (value instanceof Date) {
                        // Dates use the caller's format; other objects, numbers included, rely on
                        // their own toString().
                        data[i] = dateFormat.format(value);
                    } else {
                        data[i] = value.toString();
                    }
                }
                rows[r] = new DataRow(data);
            }
            resultSetData.setData(rows);
        } else {
            resultSetData.setNames(new String[0]);
        }

        return resultSetData;
    }
}
