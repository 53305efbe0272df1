/*
 * Stand-in for com.brirenex.jasperserver.api.metadata.common.service.impl.FolderMoveEvent,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.api.metadata.common.service.impl;

public class FolderMoveEvent {

    private final String oldFolderURI;
    private final String newFolderURI;

    public FolderMoveEvent(String oldFolderURI, String newFolderURI) {
        this.oldFolderURI = oldFolderURI;
        this.newFolderURI = newFolderURI;
    }

    public String getOldFolderURI() {
        return oldFolderURI;
    }

    public String getNewFolderURI() {
        return newFolderURI;
    }
}
