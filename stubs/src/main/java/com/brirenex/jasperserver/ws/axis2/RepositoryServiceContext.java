/*
 * Stand-in for com.brirenex.jasperserver.ws.axis2.RepositoryServiceContext,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 * list(String) is the operation the licence aspect (025 LicenseCheckAspect) wraps by pointcut.
 */
package com.brirenex.jasperserver.ws.axis2;

public interface RepositoryServiceContext {

    RepositoryHelper getRepositoryHelper();

    String list(String requestXmlString);
}
