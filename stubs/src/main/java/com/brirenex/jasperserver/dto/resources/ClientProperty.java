/*
 * Stand-in for com.brirenex.jasperserver.dto.resources.ClientProperty,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.dto.resources;

/**
 * A key/value pair.
 */
public class ClientProperty {
    private String key;
    private String value;

    public ClientProperty() {
    }

    public ClientProperty(String key, String value) {
        this.key = key;
        this.value = value;
    }

    public ClientProperty(ClientProperty source) {
        this(source.key, source.value);
    }

    public String getKey() {
        return key;
    }

    public ClientProperty setKey(String key) {
        this.key = key;
        return this;
    }

    public String getValue() {
        return value;
    }

    public ClientProperty setValue(String value) {
        this.value = value;
        return this;
    }

    @Override
    public String toString() {
        return key + "=" + value;
    }
}
