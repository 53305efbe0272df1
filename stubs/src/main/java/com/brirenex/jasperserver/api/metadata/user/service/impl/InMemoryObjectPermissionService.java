/*
 * Stand-in for the host server's object permission service (com.brirenex.jasperserver), the bean behind
 * ObjectPermissionService: permissions on repository URIs, kept in memory.
 */
package com.brirenex.jasperserver.api.metadata.user.service.impl;

import com.brirenex.jasperserver.api.common.domain.ExecutionContext;
import com.brirenex.jasperserver.api.metadata.common.domain.Resource;
import com.brirenex.jasperserver.api.metadata.user.domain.ObjectPermission;
import com.brirenex.jasperserver.api.metadata.user.domain.client.ObjectPermissionImpl;
import com.brirenex.jasperserver.api.metadata.user.service.ObjectPermissionService;

import java.util.ArrayList;
import java.util.List;

/**
 * A permission is kept per URI and recipient; putting one again replaces its mask. The effective permissions of a
 * resource are its own, else those of its nearest folder that has some.
 */
public class InMemoryObjectPermissionService implements ObjectPermissionService {

    private final List<ObjectPermission> permissions = new ArrayList<ObjectPermission>();

    public ObjectPermission newObjectPermission(ExecutionContext context) {
        return new ObjectPermissionImpl();
    }

    /**
     * A copy is kept, so the caller may reuse its object for another recipient.
     */
    public synchronized void putObjectPermission(ExecutionContext context, ObjectPermission objectPermission) {
        permissions.removeAll(permissionsOf(objectPermission.getURI(), objectPermission.getPermissionRecipient()));
        ObjectPermission copy = new ObjectPermissionImpl();
        copy.setURI(objectPermission.getURI());
        copy.setPermissionRecipient(objectPermission.getPermissionRecipient());
        copy.setPermissionMask(objectPermission.getPermissionMask());
        permissions.add(copy);
    }

    public synchronized List<ObjectPermission> getObjectPermissionsForObject(ExecutionContext context, Object targetObject) {
        return permissionsOf(uriOf(targetObject), null);
    }

    public synchronized List<ObjectPermission> getObjectPermissionsForObjectAndRecipient(ExecutionContext context, Object targetObject, Object recipient) {
        return permissionsOf(uriOf(targetObject), recipient);
    }

    public synchronized List<ObjectPermission> getEffectivePermissionsForObject(ExecutionContext context, Object targetObject) {
        for (String uri = uriOf(targetObject); uri != null; uri = parentOf(uri)) {
            List<ObjectPermission> found = permissionsOf(uri, null);
            if (!found.isEmpty()) {
                return found;
            }
        }
        return new ArrayList<ObjectPermission>();
    }

    /**
     * The mask the recipient has on the nearest folder above the object; 0 when none has one.
     */
    public synchronized int getInheritedObjectPermissionMask(ExecutionContext context, Object targetObject, Object recipient) {
        for (String uri = parentOf(uriOf(targetObject)); uri != null; uri = parentOf(uri)) {
            List<ObjectPermission> found = permissionsOf(uri, recipient);
            if (!found.isEmpty()) {
                return found.get(0).getPermissionMask();
            }
        }
        return 0;
    }

    private List<ObjectPermission> permissionsOf(String uri, Object recipient) {
        List<ObjectPermission> found = new ArrayList<ObjectPermission>();
        for (ObjectPermission permission : permissions) {
            if (permission.getURI().equals(uri)
                    && (recipient == null || recipient.equals(permission.getPermissionRecipient()))) {
                found.add(permission);
            }
        }
        return found;
    }

    private static String uriOf(Object targetObject) {
        return targetObject instanceof Resource ? ((Resource) targetObject).getURIString() : String.valueOf(targetObject);
    }

    private static String parentOf(String uri) {
        if (uri == null || uri.equals("/")) {
            return null;
        }
        int slash = uri.lastIndexOf('/');
        return slash <= 0 ? "/" : uri.substring(0, slash);
    }
}
