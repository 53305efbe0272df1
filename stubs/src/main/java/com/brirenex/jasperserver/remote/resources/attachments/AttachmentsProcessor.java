/*
 * Stand-in for com.brirenex.jasperserver.remote.resources.attachments.AttachmentsProcessor,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.remote.resources.attachments;

import com.brirenex.jasperserver.api.metadata.common.domain.Resource;
import com.brirenex.jasperserver.remote.exception.IllegalParameterValueException;
import com.brirenex.jasperserver.remote.exception.MandatoryParameterNotFoundException;

import java.io.InputStream;
import java.util.Map;

public interface AttachmentsProcessor<ResourceType extends Resource> {

    ResourceType processAttachments(ResourceType serverObject, Map<String, InputStream> parts)
            throws MandatoryParameterNotFoundException, IllegalParameterValueException;
}
