/*
 * Stand-in for com.brirenex.jasperserver.api.engine.scheduling.hibernate.HibernateReportJobsPersistenceService,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.api.engine.scheduling.hibernate;

import java.util.List;

import com.brirenex.jasperserver.api.engine.scheduling.ReportJobsInternalService;
import com.brirenex.jasperserver.api.engine.scheduling.service.ReportJobsPersistenceService;
import com.brirenex.jasperserver.api.metadata.common.service.impl.HibernateDaoImpl;

public class HibernateReportJobsPersistenceService extends HibernateDaoImpl
        implements ReportJobsPersistenceService, ReportJobsInternalService {

    protected List toClientSummary(List persistentJobs) {
        throw new UnsupportedOperationException("HibernateReportJobsPersistenceService.toClientSummary");
    }

    protected long[] deletePersistentJobs(List persistentJobs) {
        throw new UnsupportedOperationException("HibernateReportJobsPersistenceService.deletePersistentJobs");
    }

    protected long[] updateReportURI(List persistentJobs, String newURI) {
        throw new UnsupportedOperationException("HibernateReportJobsPersistenceService.updateReportURI");
    }
}
