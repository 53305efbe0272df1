/*
 * Stand-in for com.brirenex.jasperserver.dto.adhoc.query.ClientField,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.dto.adhoc.query;

/**
 * A field of a client query; the name is the data source field it reads.
 */
public interface ClientField {
    String getName();
}
