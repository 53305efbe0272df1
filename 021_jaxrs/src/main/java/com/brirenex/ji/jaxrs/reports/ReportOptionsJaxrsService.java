package com.brirenex.ji.jaxrs.reports;

import com.brirenex.jasperserver.jaxrs.report.JsonObjectParametersConverter;
import com.brirenex.jasperserver.jaxrs.report.ReportParameters;
import com.brirenex.jasperserver.jaxrs.report.ReportsServiceCallTemplate;
import com.brirenex.jasperserver.remote.common.AbstractRemoteServiceWrapper;
import com.brirenex.jasperserver.remote.common.CallTemplate;
import com.brirenex.jasperserver.remote.common.RemoteServiceWrapper;
import com.brirenex.jasperserver.remote.exception.RemoteException;
import com.brirenex.ji.remote.services.RunReportOptionsService;
import com.brirenex.ji.remote.services.impl.dto.ReportOptionsSummary;

import java.util.List;

import javax.annotation.Resource;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.codehaus.jettison.json.JSONObject;
import org.springframework.stereotype.Service;

/*
* Implements REST services for Report Options
* Report options are custom presets of report parameters.  They can be used when repeatedly running
* a report with one set of parameters, but you sometimes need to use a different set.
* */

@Service
@Path("/reports/{reportUnitURI: .+}/options")
@CallTemplate(ReportsServiceCallTemplate.class)
public class ReportOptionsJaxrsService extends RemoteServiceWrapper<RunReportOptionsService> {


    /**
     * Injected by bean name; the bean named runReportService must implement
     * RunReportOptionsService.
     */
    @Resource(name = "runReportService")
    public void setRemoteService(RunReportOptionsService remoteService) {
        this.remoteService = remoteService;
    }


    /**
     * Returns a report options list for the requested report unit
     *
     * @param reportUnitUri Resource URI for the report unit
     * @return a list of available report options for requested report unit, or NO_CONTENT if there are none
     */
    @GET
    @Produces({MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON})
    public Response getReportOptionsListForReportUnit(@PathParam("reportUnitURI") final String reportUnitUri) {
        // reportUnitURI comes from the class-level ".+" pattern, so it may contain slashes but
        // lacks its leading one. Every call below prepends "/", e.g.
        // /reports/samples/Sales/options gives "/samples/Sales".
        return (Response) callRemoteService(new AbstractRemoteServiceWrapper.ConcreteCaller<RunReportOptionsService>(this) {
            @Override
            public Response call(RunReportOptionsService remoteService)  throws RemoteException {
               List<ReportOptionsSummary> reportOptionsSummaries = remoteService.getReportOptionsNamesForReport("/" + reportUnitUri);
               // A null result and an empty list are treated alike and answered with 204.
               if(reportOptionsSummaries == null || reportOptionsSummaries.isEmpty()) {
                   return Response.status(Response.Status.NO_CONTENT).entity("No options found for /" + reportUnitUri).build();
               } else {
                   ReportOptionsSummaryList reportOptionsList = new ReportOptionsSummaryList(reportOptionsSummaries);
                   return Response.ok(reportOptionsList).build();
               }
            }
        });
    }


    /**
     * Service for deleting report options
     * DELETE /reports/<reportUrl..../options/<optionId>

     * @param reportUnitUri String for the URI to the report unit
     * @param optionsId String for the id of the report options unit
     * @return response
     */
    @DELETE
    @Path("/{optionsId}")
    public Response deleteReportOptions(@PathParam("reportUnitURI") final String reportUnitUri,
                                        @PathParam("optionsId") final String optionsId) {
        return (Response) callRemoteService(new AbstractRemoteServiceWrapper.ConcreteCaller<RunReportOptionsService>(this) {
            @Override
            public Response call(RunReportOptionsService remoteService)  throws RemoteException {
                // Answers 200 with no body once the service returns without throwing.
                remoteService.deleteReportOptions("/" + reportUnitUri, optionsId);
                return Response.ok().build();
            }
        });
    }

    /**
     * Service for creating report options
     *     POST /reports/<reportUrl..../options
     * parms are label, overwrite, and a json list of name/value pairs

     * @param reportUnitUri String for the URI to the report unit
     * @param optionsLabel String for the label of the report options unit
     * @param overwrite whether existing options may be overwritten
     * @param jsonParameters Parameters for the new report options in JSON format
     * @return Response, whose body contains the result of the creation
     */
    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    public Response createReportOptions(@PathParam("reportUnitURI") final String reportUnitUri,
                                        @QueryParam("label") final String optionsLabel,
                                        final JSONObject jsonParameters,
                                        @QueryParam("overwrite") @DefaultValue("false") final Boolean overwrite) {
        // Shares its path with the XML overload below; JAX-RS chooses between them by the request
        // Content-Type. The JSON body is converted into the parameter map the service takes. An
        // absent overwrite arrives as false through @DefaultValue, never null.
        return (Response) callRemoteService(new AbstractRemoteServiceWrapper.ConcreteCaller<RunReportOptionsService>(this) {
            @Override
            public Response call(RunReportOptionsService remoteService)  throws RemoteException {
                return Response.ok(remoteService.createReportOptions("/" + reportUnitUri, optionsLabel,
                        JsonObjectParametersConverter.getParameterMapFromJson(jsonParameters), overwrite)).build();
            }
        });
    }

    /**
     * XML counterpart of the JSON create. The body binds to ReportParameters, and its raw
     * parameters go to the same createReportOptions call, so both media types reach the service in
     * one form.
     */
    @POST
    @Consumes(MediaType.APPLICATION_XML)
    public Response createReportOptions(@PathParam("reportUnitURI") final String reportUnitUri,
                                        @QueryParam("label") final String optionsLabel,
                                        final ReportParameters parameters,
                                        @QueryParam("overwrite") @DefaultValue("false") final Boolean overwrite) {
        return (Response) callRemoteService(new AbstractRemoteServiceWrapper.ConcreteCaller<RunReportOptionsService>(this) {
            @Override
            public Response call(RunReportOptionsService remoteService)  throws RemoteException {
                // The entity is whatever createReportOptions returns.
                return Response.ok(remoteService.createReportOptions("/" + reportUnitUri, optionsLabel,
                        parameters.getRawParameters(), overwrite)).build();
            }
        });
    }

    /**
     * Service for updating report options
     *     PUT /reports/<reportUrl..../options/<optionsId>
     * Designed to change the Options itself, not create New ones
     *
     * @param reportUnitUri String for the URI to the report unit
     * @param optionsId String for the id of the report options unit
     * @param jsonParameters Parameters for the report options in JSON format
     * @return response
     */
    @PUT
    @Path("/{optionsId}")
    @Consumes(MediaType.APPLICATION_JSON)
    public Response updateReportOptions(@PathParam("reportUnitURI") final String reportUnitUri,
                                        @PathParam("optionsId") final String optionsId,
                                        final JSONObject jsonParameters) {
        // Same Content-Type dispatch as create: this method takes JSON and the one below takes
        // XML. optionsId is passed as the path gives it, with no "/" added.
        return (Response) callRemoteService(new AbstractRemoteServiceWrapper.ConcreteCaller<RunReportOptionsService>(this) {
            @Override
            public Response call(RunReportOptionsService remoteService) throws RemoteException {
                remoteService.updateReportOptions("/" + reportUnitUri, optionsId,
                        JsonObjectParametersConverter.getParameterMapFromJson(jsonParameters));
                return Response.ok().build();
            }
        });
    }

    /**
     * XML counterpart of the JSON update; both end in the same updateReportOptions call and answer
     * 200 with no body.
     */
    @PUT
    @Path("/{optionsId}")
    @Consumes({MediaType.APPLICATION_XML})
    public Response updateReportOptions(@PathParam("reportUnitURI") final String reportUnitUri,
                                        @PathParam("optionsId") final String optionsId,
                                        final ReportParameters parameters) {
        return (Response) callRemoteService(new AbstractRemoteServiceWrapper.ConcreteCaller<RunReportOptionsService>(this) {
            @Override
            public Response call(RunReportOptionsService remoteService) throws RemoteException {
                remoteService.updateReportOptions(
                        "/" + reportUnitUri, optionsId, parameters.getRawParameters());
                return Response.ok().build();
            }
        });
    }

}
