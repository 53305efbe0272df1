/*
 * Scheduler output that writes a dashboard's detailed export in one format to a data container,
 * then hands that container to the job as a named report output. createOutput must run before
 * createReportOutput. The first copies the bytes that the DashboardExecutionJob holds for this
 * format into a new container, and the second emits a ReportOutput only if that container exists.
 * The job context's execution job is cast to DashboardExecutionJob throughout, so this class works
 * only inside that job type.
 */
package com.brirenex.ji.remote.dashboard;

import com.brirenex.jasperserver.api.JSException;
import com.brirenex.jasperserver.api.engine.jasperreports.domain.impl.PaginationParameters;
import com.brirenex.jasperserver.api.engine.scheduling.quartz.Output;
import com.brirenex.jasperserver.api.engine.scheduling.quartz.ReportExecutionOutput;
import com.brirenex.jasperserver.api.engine.scheduling.quartz.ReportJobContext;
import com.brirenex.jasperserver.api.engine.scheduling.quartz.ReportOutput;
import com.brirenex.jasperserver.api.metadata.common.domain.DataContainer;
import com.brirenex.jasperserver.remote.ServicesConfiguration;

import java.io.IOException;
import java.io.OutputStream;
import java.util.function.Consumer;

import org.quartz.JobExecutionException;

public class DetailedDashboardOutput implements ReportExecutionOutput {

    private String outputFormat;
    private Output reportOutput;
    private ReportJobContext jobContext;
    /**
     * Stays null until createOutput finds export data. createReportOutput reads null as nothing to
     * emit.
     */
    private DataContainer dataContainer;

    public DetailedDashboardOutput(String outputFormat, Output reportOutput, ReportJobContext jobContext) {
        this.outputFormat = outputFormat;
        this.reportOutput = reportOutput;
        this.jobContext = jobContext;
    }

    @Override
    public String getOutputFormat() {
        return outputFormat;
    }

    /**
     * The exporter's own setting wins, and the configured default applies only when paginated is
     * null. Example: an exporter with null and a map entry of true for this format gives paginated
     * true, while a format missing from the map stays null.
     */
    protected PaginationParameters getPaginationParameters(){
        DashboardExecutionJob dashboardJob = (DashboardExecutionJob) jobContext.getReportExecutionJob();
        ServicesConfiguration servicesConfiguration = dashboardJob.getRemoteServicesConfiguration();
        PaginationParameters paginationParameters = servicesConfiguration.getExporter(outputFormat).getPaginationParameters(null);
        if (paginationParameters.getPaginated() == null) {
            DashboardExportConfiguration dashboardExportConfiguration = dashboardJob.getDashboardExportConfiguration();
            Boolean defaultPagination = dashboardExportConfiguration.getDetailedExportDefaultPagination().get(outputFormat);
            if(defaultPagination != null){
                paginationParameters.setPaginated(defaultPagination);
            }
        }
        return paginationParameters;
    }

    protected void createOutput() {
        DashboardExecutionJob dashboardExecutionJob = (DashboardExecutionJob) jobContext.getReportExecutionJob();
        byte[] exportData = dashboardExecutionJob.getDetailedExport(outputFormat);
        // If the job produced no bytes for this format, dataContainer stays null, and
        // createReportOutput then does nothing.
        if(exportData == null){
            return;
        }

        dataContainer = jobContext.createDataContainer(reportOutput);
        // try-with-resources closes the stream even when the write fails. An IOException surfaces
        // as an unchecked JSException.
        try (OutputStream out = dataContainer.getOutputStream()) {
            out.write(exportData);
        } catch (IOException e) {
            throw new JSException(e);
        }
    }

    @Override
    public void createReportOutput(ReportJobContext reportJobContext, Consumer<ReportOutput> outputConsumer) throws JobExecutionException {
        if(dataContainer == null){
            return;
        }

        String fileName = jobContext.getBaseFilename() + "." + reportOutput.getFileExtension();
        ReportOutput output = new ReportOutput(dataContainer, reportOutput.getFileType(), fileName);
        outputConsumer.accept(output);
    }
}
