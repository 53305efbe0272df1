/*
 * Stand-in for com.brirenex.jasperserver.api.metadata.common.service.impl.hibernate.util.RepositoryUtils,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.api.metadata.common.service.impl.hibernate.util;

import com.brirenex.jasperserver.api.metadata.common.domain.Folder;

public class RepositoryUtils {

    public static String concatenatePath(String parentPath, String name) {
        if (parentPath == null || parentPath.isEmpty()) {
            return Folder.SEPARATOR + name;
        }
        return parentPath.endsWith(Folder.SEPARATOR) ? parentPath + name : parentPath + Folder.SEPARATOR + name;
    }

    public static String getParentPath(String uri) {
        if (uri == null) {
            return null;
        }
        int index = uri.lastIndexOf(Folder.SEPARATOR);
        if (index < 0) {
            return null;
        }
        return index == 0 ? Folder.SEPARATOR : uri.substring(0, index);
    }
}
