/*
 * Stand-in for com.brirenex.jasperserver.api.metadata.common.util.RepositoryLabelIDHelper,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.api.metadata.common.util;

import com.brirenex.jasperserver.api.metadata.common.service.RepositoryService;
import com.brirenex.jasperserver.api.metadata.common.service.impl.hibernate.util.RepositoryUtils;

public class RepositoryLabelIDHelper {

    public static String generateIdBasedOnLabel(RepositoryService repository, String folderURI, String label) {
        String base = label == null ? "" : label.trim().replaceAll("[^\\p{L}\\p{N}_.-]", "_");
        if (base.isEmpty()) {
            base = "_";
        }
        String id = base;
        for (int i = 1; repository.resourceExists(null, RepositoryUtils.concatenatePath(folderURI, id)); i++) {
            id = base + "_" + i;
        }
        return id;
    }
}
