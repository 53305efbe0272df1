/*
 * Stand-in for com.brirenex.jasperserver.api.engine.scheduling.service.ReportJobsPersistenceService,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.api.engine.scheduling.service;

import java.util.List;

import com.brirenex.jasperserver.api.common.domain.ExecutionContext;
import com.brirenex.jasperserver.api.engine.scheduling.domain.ReportJob;

public interface ReportJobsPersistenceService {

    List listJobs(ExecutionContext context, String reportUnitURI);

    ReportJob saveJob(ExecutionContext context, ReportJob job);
}
