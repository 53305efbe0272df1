/*
 * Stand-in for com.brirenex.jasperserver.jaxrs.authority.UsersJaxrsService,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.jaxrs.authority;

import com.brirenex.jasperserver.dto.authority.ClientUser;
import com.brirenex.jasperserver.dto.authority.ClientUserAttribute;

import java.util.List;
import java.util.Set;

import javax.ws.rs.core.Response;

public interface UsersJaxrsService {

    Response getUsers(int startIndex, int maxRecords, String tenantId, Boolean includeSubOrgs, Boolean hasAllRequiredRoles,
            String search, List<String> requiredRoleNames);

    Response getPropertiesOfUser(String name, String tenantId);

    Response putUser(ClientUser clientUser, String name, String tenantId);

    Response deleteUser(String name, String tenantId);

    Response getAttributesOfUser(int startIndex, int limit, String name, String tenantId, Set<String> attrNames);

    Response putAttributes(List<ClientUserAttribute> attributes, String name, String tenantId);

    Response deleteAttributes(String name, String tenantId, Set<String> attrNames);

    Response getSpecificAttributeOfUser(String name, String tenantId, String attrName);

    Response putAttribute(ClientUserAttribute attribute, String name, String tenantId, String attrName);

    Response deleteAttribute(String name, String tenantId, String attrName);
}
