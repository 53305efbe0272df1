/*
 * Stand-in for com.brirenex.jasperserver.api.common.util.spring.GenericBeanUpdater,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.api.common.util.spring;

public class GenericBeanUpdater {

    private GenericBeanUpdaterDefinition definition;
    private Object value;
    private String valueType;
    private String before;
    private String after;

    public GenericBeanUpdaterDefinition getDefinition() {
        return definition;
    }

    public void setDefinition(GenericBeanUpdaterDefinition definition) {
        this.definition = definition;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    public String getValueType() {
        return valueType;
    }

    public void setValueType(String valueType) {
        this.valueType = valueType;
    }

    public String getBefore() {
        return before;
    }

    public void setBefore(String before) {
        this.before = before;
    }

    public String getAfter() {
        return after;
    }

    public void setAfter(String after) {
        this.after = after;
    }
}
