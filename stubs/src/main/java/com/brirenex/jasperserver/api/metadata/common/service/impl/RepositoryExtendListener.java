/*
 * Stand-in for com.brirenex.jasperserver.api.metadata.common.service.impl.RepositoryExtendListener,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.api.metadata.common.service.impl;

public interface RepositoryExtendListener {

    void resourceMoved(ResourceMoveEvent resourceMove);

    void resourceCopied(ResourceCopiedEvent copyEvent);

    void folderMoved(FolderMoveEvent folderMove);
}
