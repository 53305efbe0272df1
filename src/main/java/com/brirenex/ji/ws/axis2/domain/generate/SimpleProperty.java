/*
 * Serializable key and value bean held in the properties arrays of SimpleMetaData, SimpleMetaLevel
 * and SimpleMetaItem. Both fields are free text and start null.
 */
package com.brirenex.ji.ws.axis2.domain.generate;

/**
 * A key and value pair of metadata properties.
 */
public class SimpleProperty implements java.io.Serializable {
    private String key;
    private String value;

    public SimpleProperty() {
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
