/*
 * Stand-in for com.brirenex.jasperserver.remote.common.RemoteServiceInTemplateCaller,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.remote.common;

public interface RemoteServiceInTemplateCaller<ResponseType, ServiceType> {

    ResponseType call(ServiceType remoteService);
}
