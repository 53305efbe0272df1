/*
 * Stand-in for com.brirenex.jasperserver.export.modules.repository.ResourceExportHandler,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.export.modules.repository;

import java.io.InputStream;

import com.brirenex.jasperserver.api.metadata.common.domain.Resource;
import com.brirenex.jasperserver.api.metadata.common.domain.ResourceReference;
import com.brirenex.jasperserver.export.modules.repository.beans.ResourceReferenceBean;

public interface ResourceExportHandler {

    ResourceReferenceBean handleReference(ResourceReference reference);

    void handleData(Resource resource, String dataFileName, InputStream data);

    void queueResource(String uri, boolean ignoreMissing);

    void markExported(String uri);

    ResourceModuleConfiguration getConfiguration();
}
