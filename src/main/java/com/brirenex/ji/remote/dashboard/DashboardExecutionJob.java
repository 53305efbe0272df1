/*
 * Runs a scheduled job for a dashboard by exporting it as an image and wrapping that image in a
 * report. When the job's source points to a dashboard resource, initJobExecution builds a
 * DashboardExportExecution and starts an export job. Later steps then redirect the report URI to a
 * temporary report, pass a temporary image file to it as its "image" parameter, and answer format
 * byte 16 with the image itself. The image is fetched through obtainImage and cached in a field,
 * and clear deletes the temporary repository resources and resets that per-run state. For any
 * other resource the parent job's behaviour is used.
 */
package com.brirenex.ji.remote.dashboard;

import com.brirenex.jasperserver.api.engine.scheduling.domain.ReportJobSource;
import com.brirenex.jasperserver.api.engine.scheduling.quartz.Output;
import com.brirenex.jasperserver.api.metadata.common.domain.Resource;
import com.brirenex.jasperserver.api.metadata.user.domain.User;
import com.brirenex.jasperserver.dto.common.ErrorDescriptor;
import com.brirenex.jasperserver.dto.dashboard.DashboardExportExecution;
import com.brirenex.jasperserver.dto.dashboard.DashboardParameters;
import com.brirenex.jasperserver.dto.reports.ReportParameter;
import com.brirenex.jasperserver.remote.ServicesConfiguration;
import com.brirenex.jasperserver.war.common.WebConfiguration;
import com.brirenex.ji.dashboard.DashboardModelResource;
import com.brirenex.ji.report.options.engine.ReportOptionsExecutionJob;

import java.awt.geom.AffineTransform;
import java.awt.image.AffineTransformOp;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.imageio.ImageIO;

import org.apache.activemq.util.ByteArrayInputStream;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.quartz.JobExecutionException;
import org.springframework.security.core.context.SecurityContextHolder;

public class DashboardExecutionJob extends ReportOptionsExecutionJob {
    protected final static Log log = LogFactory.getLog(DashboardExecutionJob.class);
    /**
     * Scheduler context keys whose values name the beans looked up in the application context for
     * the export service and the web configuration.
     */
    public static final String SCHEDULER_CONTEXT_KEY_EXPORT_DASHBOARD_SERVICE = "exportDashboardService";
    public static final String SCHEDULER_CONTEXT_KEY_CONFIGURATION_BEAN = "configurationBeanName";


    /**
     * Non-null only when the job's source is a dashboard; the report URI and parameter overrides
     * check it to choose between dashboard handling and the parent's.
     */
    private DashboardExportExecution dashboardExportExecution;
    /**
     * Id of the running export job; obtainImage clears it after one fetch, so later fetches return
     * without calling the service.
     */
    private String exportId;

    private String tmpFileUri;
    private String tmpReportUri;

    private String dashboardLabel = null;

    /**
     * Cached rendered image bytes; they stay null if the fetch failed or never ran.
     */
    private byte[] image = null;

    @Override
    protected void initJobExecution() {
        super.initJobExecution();
        String ownerURI = jobDetails.getSource().getReportUnitURI();
        Resource resource = getRepository().getResource(executionContext, ownerURI);
        // Any other resource leaves dashboardExportExecution null, so no export job is created
        // below.
        if (null != resource && resource instanceof DashboardModelResource) {
            this.dashboardLabel = resource.getLabel();
            ReportJobSource source = jobDetails.getSource();
            this.dashboardExportExecution = new DashboardExportExecution()
                    .setParameters(convertToParameters())
                    .setUri(source.getReportUnitURI())
                    .setOutputTimeZone(jobDetails.getOutputTimeZone())
                    .setOutputLocale(jobDetails.getOutputLocale());

            if (source.getReferenceHeight() != null) {
                dashboardExportExecution.setReferenceHeight(source.getReferenceHeight());
            }

            // The export is at least 2480 high and 3508 wide: a reference height of 1000 gives a
            // height of 2480, while 3000 gives 3000.
            dashboardExportExecution.setHeight(Math.max(dashboardExportExecution.getReferenceHeight(), 2480));
            if (source.getReferenceWidth() != null) {
                dashboardExportExecution.setReferenceWidth(source.getReferenceWidth());
            }

            dashboardExportExecution.setWidth(Math.max(dashboardExportExecution.getReferenceWidth(), 3508));
        }


        if (dashboardExportExecution != null) {
            ExportDashboardService exportDashboardService = getExportDashboardService();
            WebConfiguration configuration = getConfiguration();
            // The export job runs against this server's local port and context path, on behalf of
            // the owner; the returned id is stored on the execution as well.
            this.exportId = exportDashboardService.createExportJob(dashboardExportExecution,
                    configuration.getLocalPort(),
                    configuration.getContextPath(),
                    getOwner());
            dashboardExportExecution.setId(exportId);
        }
    }

    private User getOwner() {
        User user;
        // With an authentication present, its principal is cast to User; otherwise the user is
        // looked up by the job's username.
        if (SecurityContextHolder.getContext().getAuthentication() != null) {
            user = (User) SecurityContextHolder.getContext().getAuthentication().getPrincipal();
        } else {
            user = getSecurityContextProvider().getUserAuthorityService().getUser(null, getUsername());
        }
        return user;
    }

    @Override
    protected String getReportUnitURI() {
        if (this.dashboardExportExecution != null) {
            // The temporary report is saved on the first call only and its URI reused; clear
            // deletes it.
            if (tmpReportUri == null) {
                tmpReportUri = DashboardExportTemporalResourcesHelper.saveTmpReport(dashboardExportExecution, getRepository());

            }

            return tmpReportUri;

        }
        return super.getReportUnitURI();

    }


    @Override
    protected Map collectReportParameters() {
        Map result;
        if (dashboardExportExecution != null) {
            // Only the image file URI and the additional parameters are passed, so the parent's
            // collected parameters are not used for a dashboard.
            result = new HashMap();
            result.put("image", getImageFile());
            putAdditionalParameters(result);
        } else {
            result = super.collectReportParameters();
        }

        return result;
    }

    @Override
    protected void clear() {
        // Deletes the temporary image file and report from the repository, then resets the per-run
        // fields before the parent clears its own state.
        if (tmpFileUri != null)
            getRepository().deleteResource(null, tmpFileUri);
        if (tmpReportUri != null)
            getRepository().deleteResource(null, tmpReportUri);

        tmpFileUri = null;
        tmpReportUri = null;

        exportId = null;
        image = null;
        super.clear();
    }

    @Override
    protected String getRepositoryLinkDescription() {
        // For a dashboard, the repository link shows the dashboard's label instead of the parent's
        // description.
        return dashboardLabel == null ? super.getRepositoryLinkDescription() : dashboardLabel;
    }

    @Override
    protected Output getOutput(Byte format, String baseFilename) throws JobExecutionException {
        // Format byte 16 is answered with the image rather than a report export; any other format
        // goes to the parent.
        if (format != null && format.byteValue() == 16) {
            if (image == null) {
                obtainImage();
            }
            // obtainImage records its failures in exceptions and leaves image null, which ends
            // here as a JobExecutionException.
            if (image == null) {
                throw new JobExecutionException("The dashboard image for " + dashboardExportExecution.getUri() +
                        " could not be obtained.");
            }
            try {
                BufferedImage fullSizeImage = ImageIO.read(new ByteArrayInputStream(image));
                // Scaling happens only when the image exceeds the reference size on either side.
                // One factor for both axes keeps the aspect ratio: a reference of 1200x800 and an
                // image of 2400x1200 give 0.5 and about 0.67, so 0.5 is used and the 1200x600
                // result is drawn onto a 1200x800 canvas.
                if (fullSizeImage.getHeight() > dashboardExportExecution.getReferenceHeight() || fullSizeImage.getWidth() > dashboardExportExecution.getReferenceWidth()) {
                    BufferedImage scaledImage = new BufferedImage(dashboardExportExecution.getReferenceWidth(),
                            dashboardExportExecution.getReferenceHeight(), fullSizeImage.getType());
                    double scaleX = dashboardExportExecution.getReferenceWidth() / (double) fullSizeImage.getWidth();
                    double scaleY = dashboardExportExecution.getReferenceHeight() / (double) fullSizeImage.getHeight();
                    double scale = Math.min(scaleX, scaleY);
                    AffineTransform scaleTransform = AffineTransform.getScaleInstance(scale, scale);
                    AffineTransformOp bilinearScaleOp = new AffineTransformOp(scaleTransform, AffineTransformOp.TYPE_BILINEAR);
                    scaledImage = bilinearScaleOp.filter(fullSizeImage, scaledImage);

                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    ImageIO.write(scaledImage, "png", baos);
                    return new PngReportOutputAdapter(baos.toByteArray());
                }
                return new PngReportOutputAdapter(image);
            } catch (IOException e) {
                // A read or write failure falls back to the full-size image.
                log.warn("The dashboard output required size scale failed, exporting as is");
                return new PngReportOutputAdapter(image);
            }

        }

        return super.getOutput(format, baseFilename);
    }

    public boolean isDashboardExecution() {
        return dashboardExportExecution != null;
    }

    public String getDashboardLabel() {
        return dashboardLabel;
    }

    public DashboardExportExecution getDashboardExportExecution() {
        return dashboardExportExecution;
    }

    public byte[] getImage() {
        // Fetches the image lazily; the result may be null if the export failed or none was
        // started.
        if (image == null) {
            obtainImage();
        }
        return image;
    }

    /**
     * The rendered image kept in the repository for the report around it; its URI.
     */
    public String getImageFile() {
        // Saved once from getImage, with its URI cached until clear.
        if (tmpFileUri == null) {
            tmpFileUri = DashboardExportTemporalResourcesHelper.saveTmpFile(getImage(), dashboardExportExecution, getRepository());
        }
        return tmpFileUri;
    }

    /**
     * This job renders the dashboard as an image only: it holds no detailed export of any format.
     */
    public byte[] getDetailedExport(String outputFormat) {
        return null;
    }

    public ServicesConfiguration getRemoteServicesConfiguration() {
        return applicationContext.getBean(ServicesConfiguration.class);
    }

    public DashboardExportConfiguration getDashboardExportConfiguration() {
        return applicationContext.getBean(DashboardExportConfiguration.class);
    }

    protected ExportDashboardService getExportDashboardService() {
        // The scheduler context holds only the bean name, so the service bean is resolved on each
        // call.
        String serviceBeanName = schedulerContext.getString(SCHEDULER_CONTEXT_KEY_EXPORT_DASHBOARD_SERVICE);
        return applicationContext.getBean(serviceBeanName, ExportDashboardService.class);
    }


    protected WebConfiguration getConfiguration() {
        String serviceBeanName = schedulerContext.getString(SCHEDULER_CONTEXT_KEY_CONFIGURATION_BEAN);
        return applicationContext.getBean(serviceBeanName, WebConfiguration.class);
    }

    protected DashboardParameters convertToParameters() {
        Map<String, List<String>> params = jobDetails.getSource().getParametersMap();
        DashboardParameters result = null;
        // A null parameter map yields null parameters; entries with null values fail the
        // instanceof check and are dropped.
        if (params != null) {
            result = new DashboardParameters();
            List<ReportParameter> list = new ArrayList<ReportParameter>();
            for (String key : params.keySet()) {
                if (params.get(key) instanceof List) {
                    list.add(new ReportParameter().setName(key).setValues(params.get(key)));
                }
            }
            result.setDashboardParameters(list);
        }
        return result;
    }

    private void obtainImage() {
        // Without an export id, because this is not a dashboard job or the result was already
        // fetched, nothing happens.
        if (exportId == null) {
            return;
        }
        try {
            // Blocks for up to 100000 seconds waiting for the export result. Each failure is
            // logged and added to exceptions instead of being thrown.
            this.image = getExportDashboardService().getExportResult(exportId).get(100000, TimeUnit.SECONDS).value;
        } catch (InterruptedException e) {
            String errorMessage = "The dashboard export job for " + dashboardExportExecution.getUri() +
                    " was interrupted.";
            log.error(errorMessage);
            exceptions.add(new ErrorDescriptor().setMessage(errorMessage));
        } catch (ExecutionException e) {
            String errorMessage = "The dashboard export job for " + dashboardExportExecution.getUri() +
                    " failed to execute.";
            log.error(errorMessage);
            exceptions.add(new ErrorDescriptor().setMessage(errorMessage));
        } catch (TimeoutException e) {
            String errorMessage = "The dashboard export job for " + dashboardExportExecution.getUri() +
                    " has reached its timeout.";
            log.error(errorMessage);
            exceptions.add(new ErrorDescriptor().setMessage(errorMessage));
        } finally {
            // The export job is removed and its id cleared whatever the outcome, so the service is
            // asked for the result at most once per export.
            getExportDashboardService().removeExportJob(exportId);
            exportId = null;
        }
    }

}
