package com.brirenex.commons.semantic.datasource;

import com.brirenex.jasperserver.api.metadata.jasperreports.domain.ReportUnit;

/**
 * A topic: a report unit whose query and fields ad hoc views are built on.
 */
public interface Topic extends ReportUnit {
}
