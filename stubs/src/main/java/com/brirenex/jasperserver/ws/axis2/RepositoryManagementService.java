/*
 * Stand-in for the host server's SOAP repository endpoint (com.brirenex.jasperserver), deployed in server-config.wsdd
 * as "repository": each call hands its request XML to the managementServiceImpl bean of the program's context.
 */
package com.brirenex.jasperserver.ws.axis2;

import org.springframework.remoting.jaxrpc.ServletEndpointSupport;

public class RepositoryManagementService extends ServletEndpointSupport {

    public String get(String requestXmlString) {
        return getService().get(requestXmlString);
    }

    public String list(String requestXmlString) {
        return getService().list(requestXmlString);
    }

    private ManagementServiceImpl getService() {
        return getApplicationContext().getBean("managementServiceImpl", ManagementServiceImpl.class);
    }
}
