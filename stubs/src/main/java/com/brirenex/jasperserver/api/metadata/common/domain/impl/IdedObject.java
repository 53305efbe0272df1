/*
 * Stand-in for com.brirenex.jasperserver.api.metadata.common.domain.impl.IdedObject,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.api.metadata.common.domain.impl;

import com.brirenex.jasperserver.api.metadata.common.service.ResourceFactory;
import com.brirenex.jasperserver.api.metadata.common.service.impl.hibernate.PersistentObjectResolver;

public interface IdedObject {

    Object toClient(ResourceFactory clientMappingFactory);

    void copyFromClient(Object clientObject, PersistentObjectResolver resolver);
}
