/*
 * REST resource under /diagnostic/collectors to create, list, read, download as ZIP, update, patch
 * and delete diagnostic collectors. Each handler runs the matching checks in
 * DiagnosticCollectorRequestValidator before handing work to DiagnosticCollectorRemoteService.
 * Most handlers first call initWebAppFilePath, which writes the servlet context's real path into
 * the shared FilePathHelper; update and the single patch do not. A patch reads the current
 * settings, applies the items, validates again and then updates, while patchAll applies one
 * descriptor to each running collector and returns the list.
 */
package com.brirenex.ji.jaxrs.diagnostic;

import com.brirenex.jasperserver.api.ErrorDescriptorException;
import com.brirenex.jasperserver.dto.common.ErrorDescriptor;
import com.brirenex.jasperserver.dto.common.PatchDescriptor;
import com.brirenex.jasperserver.dto.common.PatchItem;
import com.brirenex.jasperserver.dto.logcapture.CollectorSettings;
import com.brirenex.jasperserver.dto.logcapture.CollectorSettingsList;
import com.brirenex.jasperserver.dto.logcapture.ResourceAndSnapshotFilter;
import com.brirenex.jasperserver.jaxrs.common.PATCH;
import com.brirenex.jasperserver.remote.exception.IllegalParameterValueException;
import com.brirenex.jasperserver.remote.exception.PatchException;
import com.brirenex.jasperserver.remote.exception.ResourceNotFoundException;
import com.brirenex.ji.diagnostic.FilePathHelper;
import com.brirenex.ji.diagnostic.Status;
import com.brirenex.ji.remote.diagnostic.DiagnosticCollectorRemoteService;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;
import javax.servlet.ServletContext;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Path("/diagnostic/collectors")
@Scope("prototype")
public class DiagnosticJaxrsService {

    private static final Logger LOG = LoggerFactory.getLogger(DiagnosticJaxrsService.class);

    @Resource
    private DiagnosticCollectorRequestValidator diagnosticCollectorRequestValidator;

    @Resource
    private FilePathHelper filePathHelper;

    @Resource
    private DiagnosticCollectorRemoteService diagnosticCollectorRemoteService;

    /**
     * This is injected by JAX-RS and used only to resolve the web application's real path on disk.
     */
    @Context
    private ServletContext servletContext;

    @POST
    @Consumes({MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON})
    @Produces({MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON})
    public Response create(CollectorSettings collectorSettings) {
        initWebAppFilePath();
        // The name is checked before the settings, so name errors are reported first.
        diagnosticCollectorRequestValidator.validateName(collectorSettings.getName());          // NOSONAR
        diagnosticCollectorRequestValidator.validate(collectorSettings);
        // The response body is the settings returned by the service, not the request body.
        final CollectorSettings collector = diagnosticCollectorRemoteService.createCollector(collectorSettings);
        return Response.ok(collector).build();
    }


    @GET
    @Produces({MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON})
    public Response read() {
        initWebAppFilePath();
        final List<CollectorSettings> collectorSettingsList = diagnosticCollectorRemoteService.getCollectors();
        // A null or empty list gives 204 with no body, not an empty list.
        if (CollectionUtils.isNotEmpty(collectorSettingsList)) {
            return Response.ok(new CollectorSettingsList(collectorSettingsList)).build();
        } else {
            return Response.status(Response.Status.NO_CONTENT).build();
        }
    }

    @GET
    @Path("/{id}")
    @Produces({MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON})
    public Response read(@PathParam("id") String id) {
        initWebAppFilePath();
        diagnosticCollectorRequestValidator.validateExists(id);
        return Response.ok(diagnosticCollectorRemoteService.getCollector(id)).build();
    }

    @GET
    @Path("/content")
    @Produces({"application/zip", MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON})
    public Response downloadZip() {
        initWebAppFilePath();
        // Every collector is packed into one ZIP, which is sent as an attachment under a fixed
        // file name.
        final File allCollectorsZip = diagnosticCollectorRemoteService.zipAllCollectors();
        return Response.ok(allCollectorsZip, "application/zip").header(
                "Content-Disposition", "attachment; filename=diagnostic-data-all-collectors.zip").build();
    }

    @GET
    @Path("/{id}/content")
    @Produces({"application/zip", MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON})
    public Response downloadZip(@PathParam("id") String id) {
        initWebAppFilePath();
        final String collectorName;
        // Any failure here is turned into a diagnostic.io.error descriptor, including the 404 that
        // validateExists throws for an unknown id.
        try {
            diagnosticCollectorRequestValidator.validateExists(id);
            collectorName = diagnosticCollectorRemoteService.getCollector(id).getName();
        } catch (Exception e) {
            throw new ErrorDescriptorException(new ErrorDescriptor().setErrorCode("diagnostic.io.error").setMessage("Can't read or write diagnostic content")
                    .setParameters(new String[]{"File permission denied. "}));
        }
        String zipName = collectorName + ".zip";
        try {
            // A collector that is not stopped cannot be downloaded. This is reported as 404 naming
            // the ZIP.
            diagnosticCollectorRequestValidator.validateIsStopped(id);
        } catch (IllegalStateException e) {
            return Response.status(Response.Status.NOT_FOUND).entity(new ResourceNotFoundException(zipName).getErrorDescriptor()).build();
        }

        final File diagnosticDataZip = diagnosticCollectorRemoteService.zipCollector(id);
        if (diagnosticDataZip != null && diagnosticDataZip.exists()) {
            try {
                // URLEncoder uses form encoding, so "my log.zip" becomes "my+log.zip" in the RFC
                // 5987 filename* header.
                zipName = URLEncoder.encode(zipName, "UTF-8");
            } catch (UnsupportedEncodingException e) {
            }
            return Response.ok(diagnosticDataZip, "application/zip").header("Content-Disposition", "attachment; filename*=UTF-8''" + zipName).build();
        } else {
            // A null or missing ZIP file is reported as 404 naming the ZIP.
            return Response.status(Response.Status.NOT_FOUND).entity(new ResourceNotFoundException(zipName).getErrorDescriptor()).build();
        }
    }

    @PUT
    @Path("/{id}")
    @Consumes({MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON})
    @Produces({MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON})
    public Response update(@PathParam("id") String id, CollectorSettings collectorSettings) {
        // The body is checked with the same rules as on create, except for the name.
        diagnosticCollectorRequestValidator.validateExists(id);
        diagnosticCollectorRequestValidator.validate(collectorSettings);
        return updateCollector(id, collectorSettings);
    }

    @PATCH
    public Response patchAll(PatchDescriptor patchDescriptor) {
        initWebAppFilePath();
        final List<CollectorSettings> collectorSettingsList = diagnosticCollectorRemoteService.getCollectors();
        for (CollectorSettings collectorSettings : collectorSettingsList) {
            // Only RUNNING collectors are patched, and the Response from each patch is discarded.
            // A validation exception stops the loop, and collectors patched before it stay
            // updated.
            if (Status.RUNNING.name().equalsIgnoreCase(collectorSettings.getStatus())) {
                patch(collectorSettings.getId(), patchDescriptor);
            }
        }
        // Returns the full list after patching, or 204 if no collectors exist.
        return read();
    }

    @PATCH
    @Path("/{id}")
    public Response patch(@PathParam("id") String id, PatchDescriptor patchDescriptor) {
        diagnosticCollectorRequestValidator.validateExists(id);
        // The current settings are changed in place by the patch items, and the whole object is
        // then validated. For example, patching status to STOPPED skips the user, session and
        // resource checks.
        CollectorSettings collectorSettings = diagnosticCollectorRemoteService.getCollector(id);
        collectorSettings = updateFieldsFromPatchDescriptor(collectorSettings, patchDescriptor);
        diagnosticCollectorRequestValidator.validate(collectorSettings);
        return updateCollector(id, collectorSettings);
    }

    @DELETE
    public Response delete() {
        initWebAppFilePath();
        // A non-empty map of problems means some collectors survived. It is logged and answered
        // with 500.
        Map<String, String> problems = new HashMap<String, String>();
        try {
            problems = diagnosticCollectorRemoteService.deleteAllCollectors();
        } catch (Exception e) {
            LOG.error("Error on deletingAll Diagnostic Collectors. ", e);
            return Response.serverError().build();
        }
        if (problems != null && !problems.isEmpty()) {
            LOG.error("Some Diagnostic Collectors were not deleted: " + problems);
            return Response.serverError().build();
        }
        return Response.status(Response.Status.NO_CONTENT).build();
    }

    @DELETE
    @Path("/{id}")
    public Response delete(@PathParam("id") String id) {
        initWebAppFilePath();
        diagnosticCollectorRequestValidator.validateExists(id);
        diagnosticCollectorRemoteService.deleteCollector(id);
        return Response.status(Response.Status.NO_CONTENT).build();
    }

    private void initWebAppFilePath() {
        // Each request overwrites the path stored in the shared FilePathHelper bean with the real
        // path of the web application root.
        final String webAppPath = servletContext.getRealPath(File.separator);
        filePathHelper.setWebAppPath(webAppPath);
    }

    private Response updateCollector(String id, CollectorSettings collectorSettings) {
        try {
            diagnosticCollectorRemoteService.updateCollector(id, collectorSettings);
        } catch (IllegalStateException e) {
            return Response.status(Response.Status.BAD_REQUEST).entity("Can not modify stopped collectors").build();
        }
        // Responds with the settings that were submitted, not with a fresh read from the service.
        return Response.ok(collectorSettings).build();
    }

    private CollectorSettings updateFieldsFromPatchDescriptor(CollectorSettings collectorSettings, PatchDescriptor patchDescriptor) {
        for (PatchItem patchItem : patchDescriptor.getItems()) {
            if ("verbosity".equalsIgnoreCase(patchItem.getField())) {
                // Verbosity and status are upper-cased, for example "debug" becomes "DEBUG".
                // Whether the value is valid is checked later by validate().
                final String verbosity = patchItem.getValue().toUpperCase();
                collectorSettings.setVerbosity(verbosity);
            } else if ("status".equalsIgnoreCase(patchItem.getField())) {
                final String status = patchItem.getValue().toUpperCase();
                collectorSettings.setStatus(status);
            } else if ("includeDataSnapshot".equalsIgnoreCase(patchItem.getField())) {
                final String val = patchItem.getValue();
                // Only "true" or "false", ignoring case, are accepted. For example, "yes" or a
                // blank value gives 400.
                if (StringUtils.isBlank(val) || !(Boolean.TRUE.toString().equalsIgnoreCase(val) || Boolean.FALSE.toString().equalsIgnoreCase(val))) {
                    throw new WebApplicationException(Response.status(Response.Status.BAD_REQUEST)
                            .entity(new IllegalParameterValueException("includeDataSnapshot", val).getErrorDescriptor()).build());
                }
                // Without a resource filter, a valid includeDataSnapshot value is accepted but has
                // no effect.
                final ResourceAndSnapshotFilter filterBy = collectorSettings.getLogFilterParameters().getResourceAndSnapshotFilter();
                if (filterBy != null) {
                    filterBy.setIncludeDataSnapshots(Boolean.valueOf(val));
                }
            } else {
                // An unsupported field aborts the patch with PatchException before the settings
                // are sent to the service.
                throw new PatchException(String.format("Patching field '%s' is not supported", patchItem.getField()), patchItem);
            }
        }
        return collectorSettings;
    }
}
