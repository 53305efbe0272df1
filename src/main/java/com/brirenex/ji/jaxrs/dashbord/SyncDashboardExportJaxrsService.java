/*
 * REST resource under /dashboards that exports a dashboard in a single blocking call. The path
 * gives the dashboard URI and the output format, query parameters become dashboard parameters, and
 * the response is the generated file as an attachment. It uses the same export service as the
 * asynchronous resource: it creates a job, waits on that job's result future, then passes the raw
 * bytes to the output file generator.
 */
package com.brirenex.ji.jaxrs.dashbord;

import com.brirenex.jasperserver.dto.dashboard.DashboardExportExecution;
import com.brirenex.jasperserver.dto.dashboard.DashboardParameters;
import com.brirenex.jasperserver.dto.reports.ReportParameter;
import com.brirenex.jasperserver.jaxrs.poc.hypermedia.common.provider.RequestInfoProvider;
import com.brirenex.jasperserver.remote.exception.ResourceNotFoundException;
import com.brirenex.ji.remote.dashboard.DashboardRenderer;
import com.brirenex.ji.remote.dashboard.ExportDashboardService;
import com.brirenex.ji.remote.dashboard.OutputFileGenerator;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;

import javax.annotation.Resource;
import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;

import org.apache.commons.lang3.EnumUtils;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

@Service
@Path("/dashboards")
@Scope("prototype")
public class SyncDashboardExportJaxrsService {

    @Resource
    private RequestInfoProvider requestInfoProvider;

    @Resource
    private ExportDashboardService exportDashboardService;

    @Resource
    private OutputFileGenerator outputFileGenerator;


    @GET
    @Path("/{dashboardURI: .+}.{outputFormat}")
    public Response export(@PathParam("dashboardURI") String dashboardUri, @PathParam("outputFormat") String format, @Context HttpServletRequest request) throws InterruptedException {
        // The check is case-sensitive, so the format must match an ExportFormat constant name
        // exactly; valueOf below relies on this check.
        if (EnumUtils.isValidEnum(DashboardExportExecution.ExportFormat.class, format)) {
            DashboardExportExecution data = new DashboardExportExecution();
            // The captured path has no leading slash, so one is added to form the dashboard URI.
            data.setUri("/" + dashboardUri);
            data.setParameters(extractParameters(request));
            data.setFormat(DashboardExportExecution.ExportFormat.valueOf(format));
            String id = exportDashboardService.createExportJob(data, requestInfoProvider.getLocalPort(), requestInfoProvider.getContextPath());
            try {
                // get() holds this request thread until the export job finishes, then the raw
                // bytes are turned into the response file named after the last URI segment.
                return Response.ok()
                               .entity(outputFileGenerator.prepareFileFromRawData(exportDashboardService.getExportResult(id).get().value, data))
                               .header("Content-Type", data.getFormat().getMimeFormat())
                               .header("Content-Disposition", "attachment; filename=" + dashboardUri.substring(1 + dashboardUri.lastIndexOf("/")) + "." + format)
                               .build();
            } catch (ExecutionException e) {
                // An export failure is rethrown unchecked, carrying only the cause's message.
                throw new RuntimeException(e.getMessage());
            }
        }
        // An unknown format answers not found and reports the full requested path, including the
        // leading slash and the extension.
        throw new ResourceNotFoundException("/" + dashboardUri + "." + format);
    }

    /**
     * Returns null when the request has no parameters, so no dashboard parameters are set. Each
     * key becomes one ReportParameter holding all its values in order, e.g.
     * "?region=East&region=West" gives region [East, West].
     */
    private DashboardParameters extractParameters(HttpServletRequest request) {
        DashboardParameters res = null;
        Map<String, String[]> parameters = request.getParameterMap();
        if (parameters != null && !parameters.isEmpty()) {
            List<ReportParameter> reportParameters = new ArrayList<>();
            for (String key : parameters.keySet()){
                String[] rawValues = parameters.get(key);
                // Values are copied into a new list sized to their count, keeping the order the
                // servlet returned them in.
                List<String> values = new ArrayList<>(rawValues.length);
                for (int i = 0; i < rawValues.length; i ++){
                    values.add(rawValues[i]);
                }
                reportParameters.add(new ReportParameter().setName(key).setValues(values));
            }
            res = new DashboardParameters(reportParameters);
        }
        return res;
    }
}
