/*
 * Stand-in for com.brirenex.jasperserver.api.ExceptionListWrapper,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.api;

import java.util.List;

public class ExceptionListWrapper extends JSException {

    private final List<Exception> exceptions;

    public ExceptionListWrapper(List<Exception> exceptions) {
        super(exceptions == null || exceptions.isEmpty() ? null : exceptions.get(0).getMessage());
        this.exceptions = exceptions;
    }

    public List<Exception> getExceptions() {
        return exceptions;
    }
}
