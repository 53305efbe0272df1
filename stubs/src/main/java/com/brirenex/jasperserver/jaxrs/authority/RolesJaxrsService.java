/*
 * Stand-in for com.brirenex.jasperserver.jaxrs.authority.RolesJaxrsService,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.jaxrs.authority;

import com.brirenex.jasperserver.api.metadata.user.domain.client.RoleImpl;

import javax.ws.rs.core.Response;

public interface RolesJaxrsService {

    Response getRoles(int maxRecords, String tenantId, Boolean includeSubOrgs, String search);

    Response getRoles(String name, String tenantId);

    Response deleteRole(String name, String tenantId);

    Response updateRole(RoleImpl newRole, String name, String tenantId);
}
