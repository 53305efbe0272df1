/*
 * Stand-in for com.brirenex.jasperserver.dto.resources.ClientReferenceable,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.dto.resources;

/**
 * Anything that can stand where a repository resource is expected: a resource or a reference to one.
 */
public interface ClientReferenceable {
    String getUri();
}
