/*
 * Stand-in for com.brirenex.jasperserver.export.modules.scheduling.ReportJobsExporter,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 * The export parameter "report-jobs" names the reports or folders (all of the repository when it has no value) whose
 * scheduled jobs are written, one XML file per job under reportJobs/{report URI}/, each report listed in the index.
 */
package com.brirenex.jasperserver.export.modules.scheduling;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import com.brirenex.jasperserver.api.engine.scheduling.domain.ReportJob;
import com.brirenex.jasperserver.api.metadata.common.domain.Folder;
import com.brirenex.jasperserver.api.metadata.common.domain.Resource;
import com.brirenex.jasperserver.api.metadata.common.domain.ResourceLookup;
import com.brirenex.jasperserver.api.metadata.jasperreports.domain.ReportUnit;
import com.brirenex.jasperserver.api.metadata.view.domain.FilterCriteria;
import com.brirenex.jasperserver.export.modules.BaseExporterModule;

public class ReportJobsExporter extends BaseExporterModule {

    protected SchedulingModuleConfiguration configuration;
    protected Set<String> exportedURIs = new HashSet<String>();

    public SchedulingModuleConfiguration getConfiguration() {
        return configuration;
    }

    public void setConfiguration(SchedulingModuleConfiguration configuration) {
        this.configuration = configuration;
    }

    protected boolean isToProcess() {
        return hasParameter(SchedulingModuleConfiguration.PARAMETER_REPORT_JOBS);
    }

    public void process() {
        String[] uris = exportContext.getParameters().getParameterValues(SchedulingModuleConfiguration.PARAMETER_REPORT_JOBS);
        for (String uri : uris == null || uris.length == 0 ? new String[] {Folder.SEPARATOR} : uris) {
            Resource resource = configuration.getRepository().getResource(executionContext, uri);
            if (resource == null) {
                resource = configuration.getRepository().getFolder(executionContext, uri);
            }
            if (resource == null) {
                commandOut.warn("No report or folder at " + uri + ", no jobs exported for it");
            } else {
                processResource(resource);
            }
        }
    }

    protected void processResource(Resource resource) {
        if (resource instanceof Folder) {
            processFolderResources(resource.getURIString());
        } else if (resource instanceof ReportUnit && exportedURIs.add(resource.getURIString())) {
            List jobs = configuration.getReportScheduler().getScheduledJobs(executionContext, resource.getURIString());
            if (jobs != null && !jobs.isEmpty()) {
                exportJobs(resource.getURIString(), jobs);
                writeIndexReportUnitEntry(resource.getURIString());
                commandOut.info("Exported " + jobs.size() + " job(s) for the " + resource.getURIString() + " report");
            }
        }
    }

    /**
     * The folder's reports, then its subfolders.
     */
    protected void processFolderResources(String folderURI) {
        for (Class type : new Class[] {ReportUnit.class, Folder.class}) {
            FilterCriteria filter = FilterCriteria.createFilter(type);
            filter.addFilterElement(FilterCriteria.createParentFolderFilter(folderURI));
            for (ResourceLookup lookup : configuration.getRepository().findResource(executionContext, filter)) {
                processResource(type == Folder.class ? configuration.getRepository().getFolder(executionContext, lookup.getURIString())
                        : configuration.getRepository().getResource(executionContext, lookup.getURIString()));
            }
        }
    }

    protected void exportJobs(String reportUnitURI, List jobs) {
        String path = SchedulingModuleConfiguration.JOBS_DIRECTORY + reportUnitURI;
        mkdir(path);
        for (Object job : jobs) {
            serialize(job, path, ((ReportJob) job).getId() + ".xml", configuration.getSerializer());
        }
    }

    protected void writeIndexReportUnitEntry(String reportUnitURI) {
        getIndexElement().addElement(SchedulingModuleConfiguration.INDEX_REPORT_UNIT).addText(reportUnitURI);
    }
}
