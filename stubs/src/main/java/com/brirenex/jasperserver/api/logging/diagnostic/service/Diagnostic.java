/*
 * Stand-in for com.brirenex.jasperserver.api.logging.diagnostic.service.Diagnostic,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.api.logging.diagnostic.service;

import com.brirenex.jasperserver.api.logging.diagnostic.domain.DiagnosticAttribute;

import java.util.Map;

public interface Diagnostic {

    Map<DiagnosticAttribute, DiagnosticCallback> getDiagnosticData();
}
