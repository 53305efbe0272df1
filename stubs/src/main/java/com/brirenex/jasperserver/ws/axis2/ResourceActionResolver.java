/*
 * Stand-in for com.brirenex.jasperserver.ws.axis2.ResourceActionResolver,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.ws.axis2;

public interface ResourceActionResolver {

    boolean isResourceDeletable(String resourceUri);

    boolean canCreateResource(String destinationFolder);
}
