/*
 * Stand-in for com.brirenex.jasperserver.api.metadata.user.service.ObjectPermissionService,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.api.metadata.user.service;

import com.brirenex.jasperserver.api.common.domain.ExecutionContext;
import com.brirenex.jasperserver.api.metadata.user.domain.ObjectPermission;

import java.util.List;

public interface ObjectPermissionService {

    ObjectPermission newObjectPermission(ExecutionContext context);

    void putObjectPermission(ExecutionContext context, ObjectPermission objectPermission);

    List<ObjectPermission> getObjectPermissionsForObject(ExecutionContext context, Object targetObject);

    List<ObjectPermission> getObjectPermissionsForObjectAndRecipient(ExecutionContext context, Object targetObject, Object recipient);

    List<ObjectPermission> getEffectivePermissionsForObject(ExecutionContext context, Object targetObject);

    int getInheritedObjectPermissionMask(ExecutionContext context, Object targetObject, Object recipient);
}
