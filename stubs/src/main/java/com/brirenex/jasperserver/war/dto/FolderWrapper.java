/*
 * Stand-in for com.brirenex.jasperserver.war.dto.FolderWrapper,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.war.dto;

import java.io.Serializable;

import com.brirenex.jasperserver.api.metadata.common.domain.Folder;

public class FolderWrapper implements Serializable {

    private Folder actualFolder;
    private boolean edit;

    public FolderWrapper(Folder actualFolder) {
        this.actualFolder = actualFolder;
    }

    public Folder getActualFolder() {
        return actualFolder;
    }

    public boolean isEdit() {
        return edit;
    }

    public void setEdit(boolean edit) {
        this.edit = edit;
    }
}
