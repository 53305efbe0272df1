/*
 * Holds a dashboard resource's foundations, nested resources and the name of its default
 * foundation, as plain properties with getters and setters.
 */
package com.brirenex.ji.dashboard;

import com.brirenex.jasperserver.api.metadata.common.domain.client.ResourceImpl;

import java.util.List;

public class DashboardModelResource extends ResourceImpl {

    private List<DashboardFoundation> foundations;
    private List<DashboardNestedResource> resources;
    /**
     * Held as a plain string; nothing in this class ties it to an entry of foundations.
     */
    private String defaultFoundation;

    public List<DashboardFoundation> getFoundations() {
        return foundations;
    }

    /**
     * Stores the given list reference itself, so later changes by the caller show here.
     */
    public void setFoundations(List<DashboardFoundation> foundations) {
        this.foundations = foundations;
    }

    public List<DashboardNestedResource> getResources() {
        return resources;
    }

    public void setResources(List<DashboardNestedResource> resources) {
        this.resources = resources;
    }

    public String getDefaultFoundation() {
        return defaultFoundation;
    }

    public void setDefaultFoundation(String defaultFoundation) {
        this.defaultFoundation = defaultFoundation;
    }

    /**
     * Returns the runtime class, so a subclass reports itself rather than DashboardModelResource.
     */
    protected Class getImplementingItf() {
        return getClass();
    }
}
