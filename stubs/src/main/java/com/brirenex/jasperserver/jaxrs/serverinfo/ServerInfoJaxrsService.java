/*
 * Stand-in for the host server's /serverInfo REST resource (com.brirenex.jasperserver), which these parts plug into:
 * the server's description (edition, and licence details when a licence is accepted) from the server info service.
 */
package com.brirenex.jasperserver.jaxrs.serverinfo;

import com.brirenex.jasperserver.dto.serverinfo.ServerInfo;
import com.brirenex.jasperserver.remote.services.impl.ServerInfoServiceImpl;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

import org.springframework.stereotype.Component;

@Component
@Path("/serverInfo")
public class ServerInfoJaxrsService {

    private ServerInfoServiceImpl serverInfoService;

    public void setServerInfoService(ServerInfoServiceImpl serverInfoService) {
        this.serverInfoService = serverInfoService;
    }

    @GET
    @Produces({MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON})
    public ServerInfo getServerInfo() {
        return serverInfoService.getServerInfo();
    }
}
