/*
 * Stand-in for com.brirenex.jasperserver.remote.exception.ReferencedResourceNotFoundException,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.remote.exception;

public class ReferencedResourceNotFoundException extends RemoteException {
    private static final String ERROR_CODE = "referenced.resource.not.found";

    public ReferencedResourceNotFoundException(String referenceUri, String propertyPath) {
        super(descriptor(ERROR_CODE, "Referenced resource " + referenceUri + " not found (" + propertyPath + ")",
                referenceUri, propertyPath));
    }
}
