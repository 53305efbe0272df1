/*
 * Exposes REST endpoints that list, create, update and delete the saved report options of one
 * report unit. Each handler wraps its work in a ConcreteCaller and hands it to the inherited
 * callRemoteService, and the caller receives a RemoteReportOptionsService to call. Every handler
 * turns the captured reportUnitURI into a repository URI by putting "/" in front of it. The JSON
 * and XML variants of create and update make the same service calls, and the XML body is first
 * converted into the raw name-to-values map that the JSON body already is.
 */
package com.brirenex.ji.jaxrs.reports;

import com.brirenex.jasperserver.api.ErrorDescriptorException;
import com.brirenex.jasperserver.dto.reports.ReportParameters;
import com.brirenex.jasperserver.dto.reports.options.ReportOptionsSummary;
import com.brirenex.jasperserver.dto.reports.options.ReportOptionsSummaryList;
import com.brirenex.jasperserver.jaxrs.report.ReportsServiceCallTemplate;
import com.brirenex.jasperserver.remote.common.CallTemplate;
import com.brirenex.jasperserver.remote.common.RemoteServiceWrapper;
import com.brirenex.jasperserver.remote.reports.ReportParametersHelper;
import com.brirenex.ji.remote.services.RemoteReportOptionsService;

import java.util.List;
import java.util.Map;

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

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * The ".+" pattern lets reportUnitURI span slashes, so a request to
 * /reports/public/samples/Sales/options captures "public/samples/Sales" and the service is asked
 * about "/public/samples/Sales".
 */
@Service
@Path("/reports/{reportUnitURI: .+}/options")
@Scope("prototype")
@CallTemplate(ReportsServiceCallTemplate.class)
public class ReportOptionsJaxrsService extends RemoteServiceWrapper<RemoteReportOptionsService> {

    /**
     * Setter injection fills the remoteService field inherited from RemoteServiceWrapper.
     */
    @Resource(name ="remoteReportOptionsService")
    public void setRemoteService(RemoteReportOptionsService remoteService) {
        this.remoteService = remoteService;
    }

    /**
     * Lists the option entries stored for the report unit and wraps them in a
     * ReportOptionsSummaryList so they can be written as XML or JSON.
     */
    @GET
    @Produces({ MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON })
    public Response getReportOptionsListForReportUnit(@PathParam("reportUnitURI") final String reportUnitUri) {
        // Each endpoint runs its work through callRemoteService with a ConcreteCaller, so the
        // wrapper handles the call.
        return callRemoteService(
                new ConcreteCaller<Response, RemoteReportOptionsService>() {
                    @Override
                    public Response call(RemoteReportOptionsService remoteService) throws ErrorDescriptorException {
                        // The captured path has no leading slash, so one is added to make the
                        // repository URI the service expects.
                        final List<ReportOptionsSummary> reportOptionsSummaries =
                                remoteService.getReportOptionsNamesForReport("/" + reportUnitUri);
                        // A null or empty result answers 204 with no content.
                        if (reportOptionsSummaries != null && !reportOptionsSummaries.isEmpty())
                            return Response.ok(new ReportOptionsSummaryList(reportOptionsSummaries)).build();
                        return Response.noContent().build();
                    }
                }
        );
    }

    /**
     * Deletes the options entry named by optionsId under the given report unit.
     */
    @DELETE
    @Path("/{optionsId}")
    public Response deleteReportOptions(@PathParam("reportUnitURI") final String reportUnitUri,
                                        @PathParam("optionsId") final String optionsId) {
        return callRemoteService(
                new ConcreteCaller<Response, RemoteReportOptionsService>() {
                    @Override
                    public Response call(RemoteReportOptionsService remoteService) throws ErrorDescriptorException {
                        // Any ErrorDescriptorException from the service leaves call() unhandled
                        // here, so callRemoteService decides the response when the entry cannot be
                        // deleted.
                        remoteService.deleteReportOptions("/" + reportUnitUri, optionsId);
                        // Success is a 200 with no body.
                        return Response.ok().build();
                    }
                }
        );
    }

    /**
     * The JSON body maps each parameter name to its values. Overwrite defaults to false when the
     * query omits it.
     */
    @POST
    @Consumes({"application/json"})
    public Response createReportOptions(@PathParam("reportUnitURI") final String reportUnitUri,
                                              @QueryParam("label") final String optionsLabel,
                                              final Map<String, String[]> jsonParameters,
                                              @QueryParam("overwrite") @DefaultValue("false") final Boolean overwrite) {
        // The label comes from the query string and is null when the query omits it.
        return callRemoteService(
                new ConcreteCaller<Response, RemoteReportOptionsService>() {
                    @Override
                    public Response call(RemoteReportOptionsService remoteService) throws ErrorDescriptorException {
                        // Whatever createReportOptions returns becomes the 200 response body.
                        return Response.ok(remoteService.createReportOptions("/" + reportUnitUri, optionsLabel, jsonParameters, overwrite)).build();
                    }
                }
        );
    }

    /**
     * XML parameters are flattened into the same raw name-to-values map the JSON variant receives.
     */
    @POST
    @Consumes("application/xml")
    public Response createReportOptions(@PathParam("reportUnitURI") final String reportUnitUri,
                                              @QueryParam("label") final String optionsLabel,
                                              final ReportParameters parameters,
                                              @QueryParam("overwrite") @DefaultValue("false") final Boolean overwrite) {
        // Selected instead of the JSON variant when the request body is XML, through the differing
        // @Consumes values.
        return callRemoteService(
                new ConcreteCaller<Response, RemoteReportOptionsService>() {
                    @Override
                    public Response call(RemoteReportOptionsService remoteService) throws ErrorDescriptorException {
                        // The list in ReportParameters is flattened by
                        // ReportParametersHelper.toRawParameters, so the service gets the same map
                        // shape as from the JSON endpoint.
                        return Response.ok(remoteService.createReportOptions("/" + reportUnitUri, optionsLabel, ReportParametersHelper.toRawParameters(parameters.getReportParameters()), overwrite)).build();
                    }
                }
        );
    }

    /**
     * Replaces the stored values of an existing options entry by id and answers 200 with no body.
     */
    @PUT
    @Path("/{optionsId}")
    @Consumes({"application/json"})
    public Response updateReportOptions(@PathParam("reportUnitURI") final String reportUnitUri,
                                              @PathParam("optionsId") final String optionsId,
                                              final Map<String, String[]> jsonParameters) {
        // The JSON body is passed to the service exactly as it was received.
        return callRemoteService(
                new ConcreteCaller<Response, RemoteReportOptionsService>() {
                    @Override
                    public Response call(RemoteReportOptionsService remoteService) throws ErrorDescriptorException {
                        remoteService.updateReportOptions("/" + reportUnitUri, optionsId, jsonParameters);
                        return Response.ok().build();
                    }
                }
        );
    }

    /**
     * XML form of the update, converted to the raw parameter map first.
     */
    @PUT
    @Path("/{optionsId}")
    @Consumes("application/xml")
    public Response updateReportOptions(@PathParam("reportUnitURI") final String reportUnitUri,
                                              @PathParam("optionsId") final String optionsId,
                                              final ReportParameters parameters) {
        // Matches the same path as the JSON update and is chosen by the XML content type.
        return callRemoteService(
                new ConcreteCaller<Response, RemoteReportOptionsService>() {
                    @Override
                    public Response call(RemoteReportOptionsService remoteService) throws ErrorDescriptorException {
                        // The conversion runs before the service call, so the service only ever
                        // sees the raw map.
                        remoteService.updateReportOptions("/" + reportUnitUri, optionsId, ReportParametersHelper.toRawParameters(parameters.getReportParameters()));
                        return Response.ok().build();
                    }
                }
        );
    }
}
