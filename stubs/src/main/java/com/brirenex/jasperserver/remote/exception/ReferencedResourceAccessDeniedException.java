/*
 * Stand-in for com.brirenex.jasperserver.remote.exception.ReferencedResourceAccessDeniedException,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.remote.exception;

public class ReferencedResourceAccessDeniedException extends RemoteException {
    private static final String ERROR_CODE = "referenced.resource.access.denied";

    public ReferencedResourceAccessDeniedException(String referenceUri, String propertyPath) {
        super(descriptor(ERROR_CODE, "Access denied to referenced resource " + referenceUri + " (" + propertyPath + ")",
                referenceUri, propertyPath));
    }
}
