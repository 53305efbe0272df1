/*
 * Adds nothing to report unit copying: both overrides call straight through to ReportUnitBean, so
 * ad hoc report units are exported and imported exactly as plain report units are.
 */
package com.brirenex.ji.adhoc.export;

import com.brirenex.jasperserver.api.metadata.common.domain.Resource;
import com.brirenex.jasperserver.export.modules.repository.ResourceExportHandler;
import com.brirenex.jasperserver.export.modules.repository.ResourceImportHandler;
import com.brirenex.jasperserver.export.modules.repository.beans.ReportUnitBean;

/**
 * Bean for serialization of AdHoc report unit resources.
 */
public class AdhocReportUnitBean extends ReportUnitBean {

    public static final String STATE_ENCODING = "UTF-8"; //NON-NLS

    @Override
    protected void additionalCopyFrom(Resource res, ResourceExportHandler exportHandler) {
        super.additionalCopyFrom(res, exportHandler);
    }

    @Override
    protected void additionalCopyTo(Resource res, ResourceImportHandler importHandler) {
        super.additionalCopyTo(res, importHandler);
    }
}
