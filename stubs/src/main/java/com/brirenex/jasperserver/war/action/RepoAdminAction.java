/*
 * Stand-in for com.brirenex.jasperserver.war.action.RepoAdminAction,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.war.action;

import java.util.Map;

import org.springframework.webflow.action.MultiAction;

public class RepoAdminAction extends MultiAction {

    private Map resourceTypes;

    public Map getResourceTypes() {
        return resourceTypes;
    }

    public void setResourceTypes(Map resourceTypes) {
        this.resourceTypes = resourceTypes;
    }
}
