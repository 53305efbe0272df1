/*
 * Stand-in for com.brirenex.jasperserver.api.metadata.common.service.impl.BaseRepositoryListener,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.api.metadata.common.service.impl;

public class BaseRepositoryListener implements RepositoryListener {

    public void resourceMoved(ResourceMoveEvent resourceMove) {
    }

    public void resourceCopied(ResourceCopiedEvent copyEvent) {
    }

    public void folderMoved(FolderMoveEvent folderMove) {
    }
}
