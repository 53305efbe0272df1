/*
 * Stand-in for com.brirenex.jasperserver.war.action.EditMondrianPropertiesAction,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.war.action;

import org.springframework.webflow.execution.RequestContext;

public class EditMondrianPropertiesAction {

    public void init(RequestContext context) {
    }

    protected void saveSingleProperty(String key, String value) {
    }
}
