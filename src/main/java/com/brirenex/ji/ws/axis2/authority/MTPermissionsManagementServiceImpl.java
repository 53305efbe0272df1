/*
 * Exposes the inherited permissions management service behaviour with no additions or overrides.
 */
package com.brirenex.ji.ws.axis2.authority;

import com.brirenex.jasperserver.ws.axis2.authority.PermissionsManagementServiceImpl;

public class MTPermissionsManagementServiceImpl extends PermissionsManagementServiceImpl {
}
