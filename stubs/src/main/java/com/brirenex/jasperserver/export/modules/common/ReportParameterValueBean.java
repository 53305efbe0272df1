/*
 * Stand-in for com.brirenex.jasperserver.export.modules.common.ReportParameterValueBean,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.export.modules.common;

public class ReportParameterValueBean {

    private String name;
    private Object[] values;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Object[] getValues() {
        return values;
    }

    public void setValues(Object[] values) {
        this.values = values;
    }
}
