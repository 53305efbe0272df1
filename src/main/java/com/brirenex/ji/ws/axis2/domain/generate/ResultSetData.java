package com.brirenex.ji.ws.axis2.domain.generate;

/**
 * Domain query result: the column names and the rows, each row holding one value per name.
 */
public class ResultSetData implements java.io.Serializable {
    private String[] names;
    private DataRow[] data;

    public ResultSetData() {
    }

    public String[] getNames() {
        return names;
    }

    public void setNames(String[] names) {
        this.names = names;
    }

    public DataRow[] getData() {
        return data;
    }

    public void setData(DataRow[] data) {
        this.data = data;
    }
}
