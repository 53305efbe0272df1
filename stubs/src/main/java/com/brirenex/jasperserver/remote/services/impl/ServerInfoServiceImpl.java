/*
 * Stand-in for com.brirenex.jasperserver.remote.services.impl.ServerInfoServiceImpl,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.remote.services.impl;

import com.brirenex.jasperserver.dto.serverinfo.ServerInfo;

public class ServerInfoServiceImpl {

    public ServerInfo getServerInfo() {
        return new ServerInfo().setEditionName(getServerEdition().name());
    }

    protected ServerInfo.ServerEdition getServerEdition() {
        return ServerInfo.ServerEdition.CE;
    }

    protected String getMessageVersionId() {
        return "VERSION";
    }
}
