/*
 * Handles ad hoc report units exactly like ordinary report units by registering their resource
 * class.
 */
package com.brirenex.ji.ws.axis2.handlers;

import com.brirenex.jasperserver.ws.axis2.repository.ReportUnitHandler;
import com.brirenex.ji.adhoc.AdhocReportUnit;

public class AdhocReportUnitHandler extends ReportUnitHandler {

    public Class getResourceType() {
        return AdhocReportUnit.class;
    }
}
