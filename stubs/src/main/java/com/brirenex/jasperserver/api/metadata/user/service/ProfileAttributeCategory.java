/*
 * Stand-in for com.brirenex.jasperserver.api.metadata.user.service.ProfileAttributeCategory,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.api.metadata.user.service;

public enum ProfileAttributeCategory {
    SERVER, TENANT, USER
}
