/*
 * Stand-in for com.brirenex.jasperserver.api.engine.jasperreports.service.impl.CopyDestinationNotReportException,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.api.engine.jasperreports.service.impl;

import com.brirenex.jasperserver.api.JSException;

public class CopyDestinationNotReportException extends JSException {

    private final String copyURI;

    public CopyDestinationNotReportException(String copyURI) {
        super("Copy destination is not a report: " + copyURI);
        this.copyURI = copyURI;
    }

    public String getCopyURI() {
        return copyURI;
    }
}
