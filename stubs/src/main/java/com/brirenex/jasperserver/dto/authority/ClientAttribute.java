/*
 * Stand-in for com.brirenex.jasperserver.dto.authority.ClientAttribute,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.dto.authority;

public class ClientAttribute {
    private String name;
    private String value;

    public String getName() {
        return name;
    }

    public ClientAttribute setName(String name) {
        this.name = name;
        return this;
    }

    public String getValue() {
        return value;
    }

    public ClientAttribute setValue(String value) {
        this.value = value;
        return this;
    }
}
