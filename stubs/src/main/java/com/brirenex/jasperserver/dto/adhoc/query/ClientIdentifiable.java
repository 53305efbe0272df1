/*
 * Stand-in for com.brirenex.jasperserver.dto.adhoc.query.ClientIdentifiable,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.dto.adhoc.query;

public interface ClientIdentifiable<T> {
    T getId();
}
