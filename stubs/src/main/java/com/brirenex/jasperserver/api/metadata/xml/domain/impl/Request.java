/*
 * Stand-in for com.brirenex.jasperserver.api.metadata.xml.domain.impl.Request,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.api.metadata.xml.domain.impl;

import java.util.ArrayList;
import java.util.List;

public class Request {

    private List arguments = new ArrayList();

    public List getArguments() {
        return arguments;
    }

    public void setArguments(List arguments) {
        this.arguments = arguments;
    }
}
