/*
 * Stand-in for com.brirenex.jasperserver.remote.exception.PatchException,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.remote.exception;

import com.brirenex.jasperserver.dto.common.PatchItem;

public class PatchException extends RemoteException {
    private static final String ERROR_CODE = "patch.error";

    public PatchException(String message, PatchItem patchItem) {
        super(descriptor(ERROR_CODE, message, patchItem == null ? null : patchItem.getField()));
    }
}
