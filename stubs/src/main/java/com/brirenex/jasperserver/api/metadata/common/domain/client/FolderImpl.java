/*
 * Stand-in for com.brirenex.jasperserver.api.metadata.common.domain.client.FolderImpl,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.api.metadata.common.domain.client;

import com.brirenex.jasperserver.api.metadata.common.domain.Folder;

public class FolderImpl extends ResourceImpl implements Folder {

    public FolderImpl() {
    }

    protected Class getImplementingItf() {
        return Folder.class;
    }
}
