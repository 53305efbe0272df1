/*
 * Stand-in for com.brirenex.jasperserver.remote.exception.ModificationNotAllowedException,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.remote.exception;

public class ModificationNotAllowedException extends RemoteException {
    private static final String ERROR_CODE = "modification.not.allowed";

    public ModificationNotAllowedException(String uri) {
        super(descriptor(ERROR_CODE, "Modification of " + uri + " is not allowed", uri));
    }
}
