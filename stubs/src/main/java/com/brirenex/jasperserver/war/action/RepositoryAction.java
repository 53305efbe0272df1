/*
 * Stand-in for com.brirenex.jasperserver.war.action.RepositoryAction,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.war.action;

import org.springframework.webflow.action.MultiAction;

import com.brirenex.jasperserver.api.metadata.jasperreports.domain.ReportUnit;

public class RepositoryAction extends MultiAction {

    /** The resource types the repository views list. */
    protected static final Class[] RESOURCE_TYPES = new Class[] {ReportUnit.class};

    protected Class[] getResourceTypes() {
        return RESOURCE_TYPES;
    }
}
