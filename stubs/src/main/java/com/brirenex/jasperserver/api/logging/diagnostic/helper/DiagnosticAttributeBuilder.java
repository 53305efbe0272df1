/*
 * Stand-in for com.brirenex.jasperserver.api.logging.diagnostic.helper.DiagnosticAttributeBuilder,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.api.logging.diagnostic.helper;

import com.brirenex.jasperserver.api.logging.diagnostic.domain.DiagnosticAttribute;
import com.brirenex.jasperserver.api.logging.diagnostic.service.DiagnosticCallback;

import java.util.LinkedHashMap;
import java.util.Map;

public class DiagnosticAttributeBuilder {

    private final Map<DiagnosticAttribute, DiagnosticCallback> attributes = new LinkedHashMap<DiagnosticAttribute, DiagnosticCallback>();

    public DiagnosticAttributeBuilder addDiagnosticAttribute(String name, DiagnosticCallback callback) {
        attributes.put(new DiagnosticAttribute(name), callback);
        return this;
    }

    public Map<DiagnosticAttribute, DiagnosticCallback> build() {
        return attributes;
    }
}
