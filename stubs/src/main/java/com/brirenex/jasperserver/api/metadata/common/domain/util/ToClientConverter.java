/*
 * Stand-in for com.brirenex.jasperserver.api.metadata.common.domain.util.ToClientConverter,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.api.metadata.common.domain.util;

public interface ToClientConverter<ServerObject, ClientObject, Options> {

    ClientObject toClient(ServerObject serverObject, Options options);

    String getClientResourceType();
}
