/*
 * Report unit that also exposes adhoc state and the adhoc data view.
 */
package com.brirenex.ji.adhoc;

import com.brirenex.jasperserver.api.metadata.jasperreports.domain.ReportUnit;

public interface AdhocReportUnit extends ReportUnit, AdhocResource, AdhocDataView
{

    public static final String ADHOC_JRXML = "adhocJRXML";

}
