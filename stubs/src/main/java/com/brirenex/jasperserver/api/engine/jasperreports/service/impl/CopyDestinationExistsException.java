/*
 * Stand-in for com.brirenex.jasperserver.api.engine.jasperreports.service.impl.CopyDestinationExistsException,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.api.engine.jasperreports.service.impl;

import com.brirenex.jasperserver.api.JSException;

public class CopyDestinationExistsException extends JSException {

    private final String copyURI;

    public CopyDestinationExistsException(String copyURI) {
        super("Copy destination exists: " + copyURI);
        this.copyURI = copyURI;
    }

    public String getCopyURI() {
        return copyURI;
    }
}
