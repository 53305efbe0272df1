/*
 * Stand-in for com.brirenex.jasperserver.api.logging.diagnostic.service.DiagnosticCallback,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.api.logging.diagnostic.service;

public interface DiagnosticCallback<T> {

    T getDiagnosticAttributeValue();
}
