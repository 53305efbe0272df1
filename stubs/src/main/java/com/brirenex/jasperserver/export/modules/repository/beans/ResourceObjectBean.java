/*
 * Part of the stand-in for the host server's repository export (com.brirenex.jasperserver): the bean of a resource of
 * the host's own types (files, input controls, queries, data sources...), whose beans this stand-in does not write.
 * It holds the resource itself, which is written and read back as it is.
 */
package com.brirenex.jasperserver.export.modules.repository.beans;

import com.brirenex.jasperserver.api.metadata.common.domain.Resource;
import com.brirenex.jasperserver.export.modules.repository.ResourceExportHandler;
import com.brirenex.jasperserver.export.modules.repository.ResourceImportHandler;

public class ResourceObjectBean extends ResourceBean {

    private Resource resource;

    protected void additionalCopyFrom(Resource res, ResourceExportHandler exportHandler) {
        resource = res;
    }

    protected void additionalCopyTo(Resource res, ResourceImportHandler importHandler) {
    }

    public Resource newResource() {
        return resource;
    }
}
