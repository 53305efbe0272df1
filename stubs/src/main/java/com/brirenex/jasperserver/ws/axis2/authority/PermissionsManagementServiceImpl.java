/*
 * Stand-in for com.brirenex.jasperserver.ws.axis2.authority.PermissionsManagementServiceImpl,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 * The SOAP permission service (Axis makes one per call, WEB-INF/server-config.wsdd): the permissions set on a
 * repository URI, read and put through the bean objectPermissionService; a recipient is a role or a user of an
 * organization.
 */
package com.brirenex.jasperserver.ws.axis2.authority;

import com.brirenex.jasperserver.api.metadata.user.domain.ObjectPermission;
import com.brirenex.jasperserver.api.metadata.user.domain.Role;
import com.brirenex.jasperserver.api.metadata.user.domain.User;
import com.brirenex.jasperserver.api.metadata.user.domain.client.RoleImpl;
import com.brirenex.jasperserver.api.metadata.user.service.ObjectPermissionService;
import com.brirenex.jasperserver.multipleTenancy.MTUserAuthorityService;
import com.brirenex.jasperserver.ws.authority.WSObjectPermission;
import com.brirenex.jasperserver.ws.authority.WSRole;
import com.brirenex.jasperserver.ws.authority.WSUser;

import java.util.List;

import org.springframework.remoting.jaxrpc.ServletEndpointSupport;

public class PermissionsManagementServiceImpl extends ServletEndpointSupport {

    public WSObjectPermission[] getPermissionsForObject(String targetURI) {
        List<ObjectPermission> permissions = getPermissionService().getObjectPermissionsForObject(null, targetURI);
        WSObjectPermission[] found = new WSObjectPermission[permissions.size()];
        for (int i = 0; i < found.length; i++) {
            ObjectPermission permission = permissions.get(i);
            found[i] = new WSObjectPermission();
            found[i].setUri(permission.getURI());
            found[i].setPermissionMask(permission.getPermissionMask());
            found[i].setPermissionRecipient(toWSRecipient(permission.getPermissionRecipient()));
        }
        return found;
    }

    /**
     * Sets the recipient's mask on the URI, replacing the one it had.
     */
    public WSObjectPermission putPermission(WSObjectPermission wsPermission) {
        ObjectPermission permission = getPermissionService().newObjectPermission(null);
        permission.setURI(wsPermission.getUri());
        permission.setPermissionMask(wsPermission.getPermissionMask());
        permission.setPermissionRecipient(toRecipient(wsPermission.getPermissionRecipient()));
        getPermissionService().putObjectPermission(null, permission);
        return wsPermission;
    }

    protected ObjectPermissionService getPermissionService() {
        return getApplicationContext().getBean("objectPermissionService", ObjectPermissionService.class);
    }

    /**
     * A role by its name and organization; a user as it is stored.
     */
    private Object toRecipient(Object wsRecipient) {
        if (wsRecipient instanceof WSRole) {
            RoleImpl role = new RoleImpl();
            role.setRoleName(((WSRole) wsRecipient).getRoleName());
            role.setTenantId(((WSRole) wsRecipient).getTenantId());
            return role;
        }
        if (wsRecipient instanceof WSUser) {
            User user = getApplicationContext().getBean("userAuthorityService", MTUserAuthorityService.class)
                    .getUser(null, ((WSUser) wsRecipient).getUsername(), ((WSUser) wsRecipient).getTenantId());
            if (user != null) {
                return user;
            }
        }
        return wsRecipient;
    }

    private static Object toWSRecipient(Object recipient) {
        if (recipient instanceof Role) {
            WSRole role = new WSRole();
            role.setRoleName(((Role) recipient).getRoleName());
            role.setTenantId(((Role) recipient).getTenantId());
            return role;
        }
        if (recipient instanceof User) {
            WSUser user = new WSUser();
            user.setUsername(((User) recipient).getUsername());
            user.setTenantId(((User) recipient).getTenantId());
            return user;
        }
        return recipient;
    }
}
