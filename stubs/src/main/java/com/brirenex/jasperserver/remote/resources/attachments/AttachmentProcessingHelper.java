/*
 * Stand-in for com.brirenex.jasperserver.remote.resources.attachments.AttachmentProcessingHelper,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.remote.resources.attachments;

import com.brirenex.jasperserver.api.metadata.common.domain.FileResource;
import com.brirenex.jasperserver.api.metadata.common.domain.ResourceReference;
import com.brirenex.jasperserver.remote.exception.IllegalParameterValueException;
import com.brirenex.jasperserver.remote.exception.MandatoryParameterNotFoundException;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.IOUtils;

public class AttachmentProcessingHelper {

    public static void setDataToFileResourceWithValidation(InputStream data, ResourceReference reference, String partName)
            throws MandatoryParameterNotFoundException, IllegalParameterValueException {
        if (data == null) {
            return;
        }
        if (reference == null || !reference.isLocal() || !(reference.getLocalResource() instanceof FileResource)) {
            throw new IllegalParameterValueException(partName, reference == null ? null : reference.getTargetURI());
        }
        try {
            ((FileResource) reference.getLocalResource()).setData(IOUtils.toByteArray(data));
        } catch (IOException e) {
            throw new IllegalParameterValueException(partName, e.getMessage(), e);
        }
    }

    public static void setDataToFileResourcesList(List<ResourceReference> references, Map<String, InputStream> parts, String partNamePrefix)
            throws MandatoryParameterNotFoundException, IllegalParameterValueException {
        if (references == null || parts == null) {
            return;
        }
        for (int i = 0; i < references.size(); i++) {
            String partName = partNamePrefix + "[" + i + "]";
            setDataToFileResourceWithValidation(parts.get(partName), references.get(i), partName);
        }
    }
}
