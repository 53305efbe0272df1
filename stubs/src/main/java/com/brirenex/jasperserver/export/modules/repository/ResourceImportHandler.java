/*
 * Stand-in for com.brirenex.jasperserver.export.modules.repository.ResourceImportHandler,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.export.modules.repository;

import com.brirenex.jasperserver.api.common.domain.ExecutionContext;
import com.brirenex.jasperserver.api.metadata.common.domain.ResourceReference;
import com.brirenex.jasperserver.export.modules.repository.beans.ResourceBean;
import com.brirenex.jasperserver.export.modules.repository.beans.ResourceReferenceBean;

public interface ResourceImportHandler {

    ResourceReference handleReference(ResourceReferenceBean referenceBean);

    byte[] handleData(ResourceBean resourceBean, String dataFileName, String dataAttribute);

    String handleResource(String uri, boolean ignoreMissing);

    boolean fileExists(String path);

    String getSourceJsVersion();

    ResourceModuleConfiguration getConfiguration();

    ExecutionContext getExecutionContext();
}
