/*
 * Fills a SecureMondrianConnection's file resources from uploaded multipart parts. The part named
 * schema goes into the connection's schema resource with validation. The access-grant references
 * are then handed to the list helper with the accessGrantSchemas.accessGrantSchema prefix. The
 * same object is updated in place and returned.
 */
package com.brirenex.ji.remote.resources.attachments;

import com.brirenex.jasperserver.api.metadata.common.domain.ResourceReference;
import com.brirenex.jasperserver.remote.exception.IllegalParameterValueException;
import com.brirenex.jasperserver.remote.exception.MandatoryParameterNotFoundException;
import com.brirenex.jasperserver.remote.resources.attachments.AttachmentProcessingHelper;
import com.brirenex.jasperserver.remote.resources.attachments.AttachmentsProcessor;
import com.brirenex.ji.ja.security.domain.SecureMondrianConnection;

import java.io.InputStream;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Service;

@Service
public class SecureMondrianConnectionAttachmentsProcessor implements AttachmentsProcessor<SecureMondrianConnection> {
    @Override
    public SecureMondrianConnection processAttachments(SecureMondrianConnection serverObject, Map<String, InputStream> parts) throws MandatoryParameterNotFoundException, IllegalParameterValueException {
        AttachmentProcessingHelper.setDataToFileResourceWithValidation(
                parts.get("schema"), serverObject.getSchema(), "schema");
        List<ResourceReference> accessGrants = serverObject.getAccessGrants();
        AttachmentProcessingHelper.setDataToFileResourcesList(accessGrants, parts, "accessGrantSchemas.accessGrantSchema");
        // Returns the argument itself, so callers see the changes made to it.
        return serverObject;
    }
}
