/*
 * Stand-in for com.brirenex.jasperserver.ws.axis2.util.RemoteServiceFromWsCallTemplate,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 * Calls a remote service for a SOAP endpoint and turns its RemoteException into an Axis fault.
 */
package com.brirenex.jasperserver.ws.axis2.util;

import org.apache.axis.AxisFault;

import com.brirenex.jasperserver.remote.common.RemoteServiceInTemplateCaller;
import com.brirenex.jasperserver.remote.exception.RemoteException;

public class RemoteServiceFromWsCallTemplate<ServiceType> {

    public <ResponseType> ResponseType callRemoteService(RemoteServiceInTemplateCaller<ResponseType, ServiceType> caller,
            ServiceType service) throws AxisFault {
        try {
            return caller.call(service);
        } catch (RemoteException e) {
            throw AxisFault.makeFault(e);
        }
    }
}
