/*
 * REST resource under /dashboardExecutions that runs dashboard exports asynchronously through the
 * export service. POST creates a job and answers 202 with it; GET reads a job, its status or its
 * finished file, or lists all jobs; DELETE removes a job. Every call after creation addresses the
 * job by the ID that createExportJob returned, so a client creates a job, polls its status until
 * ready, then downloads. The handlers keep no state of their own, so all job state lives in the
 * export service.
 */
package com.brirenex.ji.jaxrs.dashbord;

import com.brirenex.jasperserver.dto.dashboard.DashboardExportExecution;
import com.brirenex.jasperserver.dto.dashboard.DashboardExportExecutionListWrapper;
import com.brirenex.jasperserver.dto.dashboard.DashboardExportExecutionStatus;
import com.brirenex.jasperserver.jaxrs.poc.hypermedia.common.provider.RequestInfoProvider;
import com.brirenex.jasperserver.remote.exception.ResourceNotFoundException;
import com.brirenex.ji.remote.dashboard.CallableDriverAdapter;
import com.brirenex.ji.remote.dashboard.ExportDashboardService;
import com.brirenex.ji.remote.dashboard.OutputFileGenerator;

import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import javax.annotation.Resource;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.springframework.beans.factory.BeanCreationException;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

@Service
@Path("/dashboardExecutions")
@Scope("prototype")
public class AsyncDashboardExportJaxrsService {

    @Resource
    private RequestInfoProvider requestInfoProvider;

    @Resource
    private ExportDashboardService exportDashboardService;

    @Resource
    private OutputFileGenerator outputFileGenerator;


    @POST
    @Produces({MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON})
    @Consumes({MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON})
    public Response export(DashboardExportExecution data) throws InterruptedException {
        String id;
        try {
            // The local port and context path of the current request are passed to the service
            // together with the job data.
            id = exportDashboardService.createExportJob(data, requestInfoProvider.getLocalPort(), requestInfoProvider.getContextPath());
        } catch (BeanCreationException be) {
            // A bean creation failure while the job is being set up is rethrown as
            // IllegalStateException with a message about the driver executable.
            throw new IllegalStateException("The driver executable is not specified", be);
        }
        // 202 Accepted tells the client the export is not finished; the body is the job as stored
        // under the new ID.
        return Response.status(Response.Status.ACCEPTED).entity(exportDashboardService.getExportJob(id)).build();
    }

   @GET
   @Path("/{id}")
   @Produces({MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON})
   public Response getExportJob(@PathParam("id") String id) throws InterruptedException {
        DashboardExportExecution exportJob = exportDashboardService.getExportJob(id);
        if (exportJob == null) {
            // An unknown ID becomes a ResourceNotFoundException instead of an empty body.
            throw new ResourceNotFoundException(id);
        }
        return Response.ok(exportJob).build();
    }

    @GET
    @Path("/{id}/status")
    @Produces({MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON})
    public Response status(@PathParam("id") String id) throws InterruptedException {
        if (exportDashboardService.getExportJob(id) == null) {
            throw new ResourceNotFoundException(id);
        }
        Future<CallableDriverAdapter.ByteArrayWrapper> exportResult = exportDashboardService.getExportResult(id);
        // The status stays execution when there is no result future yet or the future is still
        // running.
        DashboardExportExecutionStatus.Status status = DashboardExportExecutionStatus.Status.execution;

        if (exportResult != null) {
            if (exportResult.isDone() && !exportResult.isCancelled()) {
                try {
                    // The future is already done, so get() returns at once; it only serves to tell
                    // success from an ExecutionException.
                    exportResult.get();
                    status = DashboardExportExecutionStatus.Status.ready;
                } catch (ExecutionException e) {
                    status = DashboardExportExecutionStatus.Status.failed;
                }
            } else if (exportResult.isCancelled()) {
                status = DashboardExportExecutionStatus.Status.cancelled;
            }
        }


        return Response.ok().entity(
                new DashboardExportExecutionStatus()
                        .setId(id)
                        .setProgress(exportDashboardService.getExportProgress(id))
                        .setStatus(status)
        ).build();
    }

    @GET
    @Path("/{id}/outputResource")
    public Response download(@PathParam("id") String id) throws InterruptedException, ExecutionException {
        DashboardExportExecution exportJob = exportDashboardService.getExportJob(id);
        if(exportJob == null){
            throw new ResourceNotFoundException(id);
        }
        // The file name is the last segment of the job URI, so "/public/Sales" gives "Sales". With
        // no URI it is "dashboard" followed by the current time in milliseconds.
        String filename = exportJob.getUri() == null ? "dashboard"+(new Date()).getTime() : exportJob.getUri().substring("/".length() + exportJob.getUri().lastIndexOf("/"));
        // The format's toString is appended as the extension, for example "Sales." plus the format
        // name.
        filename += "." + exportJob.getFormat().toString();

        // get() blocks until the export finishes; a failed export makes this method throw
        // ExecutionException.
        return Response.ok()
                .entity(outputFileGenerator.prepareFileFromRawData(exportDashboardService.getExportResult(id).get().value, exportJob))
                .header("Content-Type", exportJob.getFormat().getMimeFormat())
                .header("Content-Disposition", "attachment; filename=" + filename)
                .build();
    }
    @GET
    @Produces({MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON})
    public Response readList() {
        List<DashboardExportExecution> exportJobs = exportDashboardService.getExportJobs();
        // An empty job list gives 204 No Content rather than an empty wrapper.
        return exportJobs.isEmpty() ?
                Response.noContent().build() :
                Response.ok( new DashboardExportExecutionListWrapper().setExecutions(exportJobs) ).build();
    }

    @DELETE
    @Path("/{id}")
    public Response cancel(@PathParam("id") String id) {
        // Answers 204 whatever the removal does, since its outcome is not checked.
        exportDashboardService.removeExportJob(id);
        return Response.noContent().build();
    }
}
