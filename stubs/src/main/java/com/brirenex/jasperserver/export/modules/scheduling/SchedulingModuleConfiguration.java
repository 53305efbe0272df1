/*
 * Stand-in for com.brirenex.jasperserver.export.modules.scheduling.SchedulingModuleConfiguration,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.export.modules.scheduling;

import com.brirenex.jasperserver.api.engine.scheduling.service.ReportSchedulingService;
import com.brirenex.jasperserver.api.metadata.common.service.RepositoryService;
import com.brirenex.jasperserver.export.io.ObjectSerializer;
import com.brirenex.jasperserver.export.io.XmlObjectSerializer;

import java.util.Collections;

/**
 * Settings shared by the report jobs export and import modules.
 */
public class SchedulingModuleConfiguration {

    /** The export parameter naming the reports or folders whose jobs are exported. */
    public static final String PARAMETER_REPORT_JOBS = "report-jobs";
    /** The folder of the export the jobs are written to. */
    public static final String JOBS_DIRECTORY = "reportJobs";
    /** The index element of a report whose jobs were exported. */
    public static final String INDEX_REPORT_UNIT = "reportUnit";

    private final XmlObjectSerializer serializer = new XmlObjectSerializer();

    {
        serializer.setAllowedTypes(Collections.singletonList("com.brirenex.jasperserver.api.engine.scheduling.domain.*"));
    }

    private RepositoryService repository;
    private ReportSchedulingService reportScheduler;

    public RepositoryService getRepository() {
        return repository;
    }

    public void setRepository(RepositoryService repository) {
        this.repository = repository;
    }

    public ReportSchedulingService getReportScheduler() {
        return reportScheduler;
    }

    public void setReportScheduler(ReportSchedulingService reportScheduler) {
        this.reportScheduler = reportScheduler;
    }

    /** Writes the jobs to XML and reads them back. */
    public ObjectSerializer getSerializer() {
        return serializer;
    }
}
