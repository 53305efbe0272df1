/*
 * Converts between the server-side DashboardResource and the client-side ClientLegacyDashboard
 * through the ResourceConverterImpl base, whose two type-specific hooks are overridden here to add
 * nothing, so each hook returns the object it was handed unchanged.
 */
package com.brirenex.ji.remote.resources.converters;

import com.brirenex.jasperserver.api.metadata.common.domain.util.ToClientConversionOptions;
import com.brirenex.jasperserver.dto.resources.ClientLegacyDashboard;
import com.brirenex.jasperserver.remote.exception.IllegalParameterValueException;
import com.brirenex.jasperserver.remote.resources.converters.ResourceConverterImpl;
import com.brirenex.jasperserver.remote.resources.converters.ToServerConversionOptions;
import com.brirenex.ji.adhoc.DashboardResource;

import java.util.List;

import org.springframework.stereotype.Service;

@Service
public class LegacyDashboardResourceConverter extends ResourceConverterImpl<DashboardResource, ClientLegacyDashboard> {

    /**
     * Copies no dashboard-specific fields to the server object, adds nothing to exceptions, and
     * never throws, so resultToUpdate comes back exactly as passed in.
     */
    @Override
    protected DashboardResource resourceSpecificFieldsToServer(ClientLegacyDashboard clientObject, DashboardResource resultToUpdate, List<Exception> exceptions, ToServerConversionOptions options) throws IllegalParameterValueException {
        return resultToUpdate;
    }

    /**
     * Sets no dashboard-specific fields on the client object, so the returned client holds only
     * what the caller had already put in it.
     */
    @Override
    protected ClientLegacyDashboard resourceSpecificFieldsToClient(ClientLegacyDashboard client, DashboardResource serverObject, ToClientConversionOptions options) {
        return client;
    }

}
