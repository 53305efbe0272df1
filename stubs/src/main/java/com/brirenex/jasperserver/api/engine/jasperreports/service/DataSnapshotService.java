/*
 * Stand-in for com.brirenex.jasperserver.api.engine.jasperreports.service.DataSnapshotService,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.api.engine.jasperreports.service;

import com.brirenex.jasperserver.api.common.domain.ExecutionContext;
import com.brirenex.jasperserver.api.metadata.jasperreports.domain.ReportUnit;

import net.sf.jasperreports.engine.ReportContext;

public interface DataSnapshotService {

    DataSnapshotPersistResult persistDataSnapshot(ExecutionContext context, ReportContext reportContext, Long existingSnapshotId);

    boolean saveAutoReportDataSnapshot(ExecutionContext context, ReportContext reportContext, ReportUnit reportUnit);
}
