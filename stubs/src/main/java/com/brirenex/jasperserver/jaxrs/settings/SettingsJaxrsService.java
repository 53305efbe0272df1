/*
 * Stand-in for the host server's /settings REST resource (com.brirenex.jasperserver), which these parts plug into:
 * a group of client settings, read from the settings provider registered under the group's name.
 */
package com.brirenex.jasperserver.jaxrs.settings;

import com.brirenex.jasperserver.remote.exception.ResourceNotFoundException;
import com.brirenex.jasperserver.remote.settings.SettingsProvider;

import java.util.Map;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

import org.springframework.stereotype.Component;

@Component
@Path("/settings")
public class SettingsJaxrsService {

    private Map<String, SettingsProvider> settingsProviders;

    public void setSettingsProviders(Map<String, SettingsProvider> settingsProviders) {
        this.settingsProviders = settingsProviders;
    }

    /**
     * An unknown group is a ResourceNotFoundException.
     */
    @GET
    @Path("/{group}")
    @Produces(MediaType.APPLICATION_JSON)
    public Object getSettings(@PathParam("group") String group) {
        SettingsProvider provider = settingsProviders.get(group);
        if (provider == null) {
            throw new ResourceNotFoundException(group);
        }
        return provider.getSettings();
    }
}
