/*
 * Stand-in for com.brirenex.jasperserver.api.metadata.user.domain.TenantQualified,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.api.metadata.user.domain;

public interface TenantQualified {

    String getTenantId();
}
