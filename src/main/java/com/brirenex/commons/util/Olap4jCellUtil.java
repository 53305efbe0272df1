package com.brirenex.commons.util;

import java.sql.ResultSet;

import org.olap4j.Cell;
import org.olap4j.OlapException;

public class Olap4jCellUtil {

    /**
     * The detail rows behind a cell, as the OLAP provider returns them; null when the provider
     * cannot drill through that cell.
     */
    public static ResultSet drillThroughExtended(Cell cell) throws OlapException {
        if (cell == null) {
            return null;
        }
        return cell.drillThrough();
    }
}
