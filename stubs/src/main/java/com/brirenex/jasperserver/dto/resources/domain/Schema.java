/*
 * Stand-in for com.brirenex.jasperserver.dto.resources.domain.Schema,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.dto.resources.domain;

import java.util.List;

/**
 * Client form of a domain schema: the resources (data source groups, joins, constants) and the presentation (data
 * islands).
 */
public class Schema {
    private List<ResourceElement> resources;
    private List<PresentationGroupElement> presentation;

    public List<ResourceElement> getResources() {
        return resources;
    }

    public Schema setResources(List<ResourceElement> resources) {
        this.resources = resources;
        return this;
    }

    public List<PresentationGroupElement> getPresentation() {
        return presentation;
    }

    public Schema setPresentation(List<PresentationGroupElement> presentation) {
        this.presentation = presentation;
        return this;
    }
}
