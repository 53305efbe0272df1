/*
 * Stand-in for com.brirenex.jasperserver.export.modules.scheduling.ReportJobsImporter,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 * The jobs of each report listed in the index are read from reportJobs/{report URI}/ and scheduled again, as new jobs.
 */
package com.brirenex.jasperserver.export.modules.scheduling;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import com.brirenex.jasperserver.api.engine.scheduling.domain.ReportJob;
import com.brirenex.jasperserver.api.metadata.jasperreports.domain.ReportUnit;
import com.brirenex.jasperserver.export.modules.BaseImporterModule;

import org.dom4j.Element;

public class ReportJobsImporter extends BaseImporterModule {

    protected SchedulingModuleConfiguration configuration;

    public SchedulingModuleConfiguration getConfiguration() {
        return configuration;
    }

    public void setConfiguration(SchedulingModuleConfiguration configuration) {
        this.configuration = configuration;
    }

    /**
     * The URIs of the reports whose jobs were imported; jobs of a report that is not in the repository are skipped.
     */
    public List<String> process() {
        List<String> imported = new ArrayList<String>();
        for (Object entry : indexElement.elements(SchedulingModuleConfiguration.INDEX_REPORT_UNIT)) {
            String uri = ((Element) entry).getText();
            if (!checkReportUnit(uri)) {
                commandOut.warn("Report " + uri + " not found, its jobs are not imported");
                continue;
            }
            String path = SchedulingModuleConfiguration.JOBS_DIRECTORY + uri;
            String[] files = new File(importContext.getBaseDirectory(), path).list((dir, name) -> name.endsWith(".xml"));
            Arrays.sort(files == null ? new String[0] : files);
            for (String file : files == null ? new String[0] : files) {
                ReportJob job = (ReportJob) deserialize(path, file, configuration.getSerializer());
                job.setId(0);
                configuration.getReportScheduler().scheduleJob(executionContext, job);
            }
            imported.add(uri);
            commandOut.info("Imported the jobs of the " + uri + " report");
        }
        return imported;
    }

    /**
     * A job is imported only for a report that is in the repository.
     */
    protected boolean checkReportUnit(String uri) {
        return configuration.getRepository().resourceExists(executionContext, uri, ReportUnit.class);
    }
}
