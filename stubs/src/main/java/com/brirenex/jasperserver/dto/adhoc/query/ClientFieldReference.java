/*
 * Stand-in for com.brirenex.jasperserver.dto.adhoc.query.ClientFieldReference,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.dto.adhoc.query;

/**
 * Refers to another field by id or name.
 */
public interface ClientFieldReference {
    String getFieldReference();
}
