/*
 * Stand-in for com.brirenex.jasperserver.api.logging.audit.context.RequestTypeListener,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.api.logging.audit.context;

public interface RequestTypeListener {

    RequestType getRequestType();

    void setRequestType(RequestType requestType);
}
