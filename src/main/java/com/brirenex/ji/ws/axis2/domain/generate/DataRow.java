package com.brirenex.ji.ws.axis2.domain.generate;

/**
 * One row of a domain query result: the values of the row's columns as text.
 */
public class DataRow implements java.io.Serializable {
    private String[] data;

    public DataRow() {
    }

    public DataRow(String[] data) {
        this.data = data;
    }

    public String[] getData() {
        return data;
    }

    public void setData(String[] data) {
        this.data = data;
    }
}
