/*
 * Stand-in for com.brirenex.jasperserver.multipleTenancy.MTResourceNotVisibleException,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.multipleTenancy;

import com.brirenex.jasperserver.api.JSException;

public class MTResourceNotVisibleException extends JSException {

    public MTResourceNotVisibleException(String message) {
        super(message);
    }
}
