/*
 * Stand-in for com.brirenex.jasperserver.remote.ResourceHandler,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.remote;

import com.brirenex.jasperserver.api.metadata.common.domain.Resource;
import com.brirenex.jasperserver.api.metadata.xml.domain.impl.ResourceDescriptor;

import java.util.Map;

public interface ResourceHandler {

    Class getResourceType();

    ResourceDescriptor get(Resource resource, Map options) throws ServiceException;
}
