/*
 * Stand-in for com.brirenex.jasperserver.dto.domain.DomElVariable,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.dto.domain;

/**
 * Variable a DomEL expression may use: its name and type alias.
 */
public class DomElVariable {
    private String name;
    private String type;

    public String getName() {
        return name;
    }

    public DomElVariable setName(String name) {
        this.name = name;
        return this;
    }

    public String getType() {
        return type;
    }

    public DomElVariable setType(String type) {
        this.type = type;
        return this;
    }
}
