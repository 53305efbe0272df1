/*
 * Stand-in for com.brirenex.jasperserver.remote.resources.converters.ToServerConverter,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.remote.resources.converters;

import com.brirenex.jasperserver.remote.exception.IllegalParameterValueException;
import com.brirenex.jasperserver.remote.exception.MandatoryParameterNotFoundException;

public interface ToServerConverter<ClientType, ServerType, OptionsType> {

    ServerType toServer(ClientType clientObject, OptionsType options)
            throws IllegalParameterValueException, MandatoryParameterNotFoundException;

    ServerType toServer(ClientType clientObject, ServerType resultToUpdate, OptionsType options)
            throws IllegalParameterValueException, MandatoryParameterNotFoundException;

    String getServerResourceType();
}
