/*
 * Stand-in for com.brirenex.jasperserver.remote.common.RemoteServiceWrapper,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.remote.common;

public class RemoteServiceWrapper<ServiceType> {

    protected ServiceType remoteService;

    protected <ResponseType> ResponseType callRemoteService(ConcreteCaller<ResponseType, ServiceType> caller) {
        return caller.call(remoteService);
    }

    public interface ConcreteCaller<ResponseType, ServiceType> extends RemoteServiceInTemplateCaller<ResponseType, ServiceType> {
    }
}
