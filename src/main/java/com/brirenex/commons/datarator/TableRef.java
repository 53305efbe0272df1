package com.brirenex.commons.datarator;

import java.io.Serializable;

/**
 * A table of a join group, under the alias the joins use.
 */
public class TableRef implements Serializable {

    private String tableId;
    private String tableAlias;
    private boolean alwaysIncludeTable;

    public String getTableId() {
        return tableId;
    }

    public void setTableId(String tableId) {
        this.tableId = tableId;
    }

    public String getTableAlias() {
        return tableAlias;
    }

    public void setTableAlias(String tableAlias) {
        this.tableAlias = tableAlias;
    }

    /**
     * @return true when the table joins the query even if no field of it is used
     */
    public boolean isAlwaysIncludeTable() {
        return alwaysIncludeTable;
    }

    public void setAlwaysIncludeTable(boolean alwaysIncludeTable) {
        this.alwaysIncludeTable = alwaysIncludeTable;
    }

    @Override
    public String toString() {
        return tableId + " as " + tableAlias;
    }
}
