/*
 * Stand-in for com.brirenex.jasperserver.war.action.EditMondrianPropertiesAction,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 * The Mondrian properties page's steps (mondrianPropertiesFlow): the current properties, and saving one.
 */
package com.brirenex.jasperserver.war.action;

import java.util.TreeMap;

import mondrian.olap.MondrianProperties;

import org.springframework.webflow.action.MultiAction;
import org.springframework.webflow.execution.Event;
import org.springframework.webflow.execution.RequestContext;

public class EditMondrianPropertiesAction extends MultiAction {

    public void init(RequestContext context) {
    }

    /** The Mondrian properties in force, by name, in request scope as "properties". */
    public Event loadProperties(RequestContext context) {
        context.getRequestScope().put("properties", new TreeMap<Object, Object>(MondrianProperties.instance()));
        return success();
    }

    /** Saves the request's "value" as the property the request's "key" names. */
    public Event saveProperty(RequestContext context) {
        saveSingleProperty(context.getRequestParameters().getRequired("key"), context.getRequestParameters().get("value"));
        return success();
    }

    protected void saveSingleProperty(String key, String value) {
    }
}
