/*
 * Stand-in for com.brirenex.jasperserver.remote.resources.converters.ResourceReferenceConverterProvider,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.remote.resources.converters;

import com.brirenex.jasperserver.dto.resources.ClientReferenceable;

public interface ResourceReferenceConverterProvider {

    <T extends ClientReferenceable> ResourceReferenceConverter<T> getConverterForType(Class<T> clientReferenceableClass);
}
