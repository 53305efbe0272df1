/*
 * Exposes the inherited user and role management service behaviour with no overrides.
 */
package com.brirenex.ji.ws.axis2.authority;

import com.brirenex.jasperserver.ws.axis2.authority.UserAndRoleManagementServiceImpl;

public class MTUserAndRoleManagementServiceImpl extends UserAndRoleManagementServiceImpl {
}
