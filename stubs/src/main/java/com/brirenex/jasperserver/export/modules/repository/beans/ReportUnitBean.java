/*
 * Stand-in for com.brirenex.jasperserver.export.modules.repository.beans.ReportUnitBean,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.export.modules.repository.beans;

import com.brirenex.jasperserver.api.metadata.common.domain.Resource;
import com.brirenex.jasperserver.export.modules.repository.ResourceExportHandler;
import com.brirenex.jasperserver.export.modules.repository.ResourceImportHandler;

public class ReportUnitBean extends ResourceBean {

    protected void additionalCopyFrom(Resource res, ResourceExportHandler exportHandler) {
        throw new UnsupportedOperationException("ReportUnitBean.additionalCopyFrom");
    }

    protected void additionalCopyTo(Resource res, ResourceImportHandler importHandler) {
        throw new UnsupportedOperationException("ReportUnitBean.additionalCopyTo");
    }
}
