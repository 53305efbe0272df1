/*
 * Copies uploaded multipart data into a SemanticLayerDataSource's file resources. The securityFile
 * part goes into its security file with validation, then the bundle parts go into each bundle's
 * resource reference. Bundle references are first gathered into a temporary list so the list-based
 * helper can take them with the bundles.bundle prefix. The data source is updated in place and
 * returned.
 */
package com.brirenex.ji.remote.resources.attachments;

import com.brirenex.commons.semantic.datasource.SemanticLayerDataSource;
import com.brirenex.commons.semantic.datasource.SemanticLayerDataSourceBundle;
import com.brirenex.jasperserver.api.metadata.common.domain.ResourceReference;
import com.brirenex.jasperserver.remote.exception.IllegalParameterValueException;
import com.brirenex.jasperserver.remote.exception.MandatoryParameterNotFoundException;
import com.brirenex.jasperserver.remote.resources.attachments.AttachmentProcessingHelper;
import com.brirenex.jasperserver.remote.resources.attachments.AttachmentsProcessor;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Service;

@Service
public class SemanticLayerDataSourceAttachmentsProcessor implements AttachmentsProcessor<SemanticLayerDataSource> {
    @Override
    public SemanticLayerDataSource processAttachments(SemanticLayerDataSource serverObject, Map<String, InputStream> parts) throws MandatoryParameterNotFoundException, IllegalParameterValueException {
        AttachmentProcessingHelper.setDataToFileResourceWithValidation(
                parts.get("securityFile"), serverObject.getSecurityFile(), "securityFile");

        List<SemanticLayerDataSourceBundle> bundles = serverObject.getBundles();
        // When there are no bundles this step is skipped, while the security file has already been
        // handled above.
        if(bundles != null){
            // The references keep the order of the bundles they come from.
            List<ResourceReference> bundleReferences = new ArrayList<ResourceReference>();
            for (SemanticLayerDataSourceBundle bundle : bundles) {
                bundleReferences.add(bundle.getBundle());
            }
            AttachmentProcessingHelper.setDataToFileResourcesList(bundleReferences, parts, "bundles.bundle");
        }
        return serverObject;
    }
}
