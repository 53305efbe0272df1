/*
 * Stand-in for com.brirenex.jasperserver.dto.adhoc.dataset.ClientMultiAxisLevelReference,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.dto.adhoc.dataset;

public class ClientMultiAxisLevelReference {
    private String name;
    private String dimension;
    private String hierarchy;

    public String getName() {
        return name;
    }

    public ClientMultiAxisLevelReference setName(String name) {
        this.name = name;
        return this;
    }

    public String getDimension() {
        return dimension;
    }

    public ClientMultiAxisLevelReference setDimension(String dimension) {
        this.dimension = dimension;
        return this;
    }

    public String getHierarchy() {
        return hierarchy;
    }

    public ClientMultiAxisLevelReference setHierarchy(String hierarchy) {
        this.hierarchy = hierarchy;
        return this;
    }
}
