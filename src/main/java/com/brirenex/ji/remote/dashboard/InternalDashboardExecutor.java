/*
 * Runs a scheduled dashboard export as a report job. For each output format it chooses a PNG of
 * the dashboard image, a detailed dashboard output, or the ordinary report output from the parent
 * executor. init decides once whether the job is a detailed export, and that decision controls
 * which parameters createOutputs passes on. getOutput records whether any format needs the
 * ordinary report, and executeReport and hasResult read that flag, so both depend on outputs
 * having been requested first. Detailed outputs are produced after any report run, in pagination
 * order.
 */
package com.brirenex.ji.remote.dashboard;

import com.brirenex.jasperserver.api.engine.scheduling.quartz.InternalReportExecutor;
import com.brirenex.jasperserver.api.engine.scheduling.quartz.Output;
import com.brirenex.jasperserver.api.engine.scheduling.quartz.PaginationParamsExecutionComparator;
import com.brirenex.jasperserver.api.engine.scheduling.quartz.ReportExecutionOutput;
import com.brirenex.jasperserver.api.engine.scheduling.quartz.ReportJobContext;
import com.brirenex.jasperserver.dto.dashboard.DashboardExportExecution;

import java.awt.geom.AffineTransform;
import java.awt.image.AffineTransformOp;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;

import org.apache.activemq.util.ByteArrayInputStream;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.quartz.JobExecutionException;

public class InternalDashboardExecutor extends InternalReportExecutor {
    private static final Log log = LogFactory.getLog(InternalDashboardExecutor.class);
    /**
     * Set in init; true only when every requested format is a key of
     * dashboardDetailedOutputMapping.
     */
    private boolean detailedDashboardExport;
    /**
     * Set by getOutput when a format falls through to the parent. It stays false when every format
     * is the PNG image or a detailed format.
     */
    private boolean hasReportExecution;

    /**
     * Maps a job output format byte to the name looked up in getOutputFormatMap. It must be set
     * before init, because init reads it whenever the job has formats.
     */
    private Map<Byte, String> dashboardDetailedOutputMapping;

    @Override
    public void init(ReportJobContext jobContext) {
        super.init(jobContext);
        detailedDashboardExport = isDetailedExport();
    }

    /**
     * Requires all formats to agree. With formats a and b where only a is in the mapping, the
     * second iteration compares true with false and throws. The null Boolean marks that no format
     * has been seen yet, so an empty format set returns false.
     */
    protected boolean isDetailedExport() {
        Boolean detailed = null;
        for (Byte format: jobDetails.getOutputFormatsSet()) {
            boolean detailedFormat = dashboardDetailedOutputMapping.containsKey(format);
            if (detailed == null) {
                detailed = detailedFormat;
            } else if(detailed != detailedFormat) {
                throw new RuntimeException("Cannot mix detailed and image dashboard output formats");
            }
        }
        return detailed != null && detailed;
    }

    public boolean isDetailedDashboardExport() {
        return detailedDashboardExport;
    }

    @Override
    public List<? extends ReportExecutionOutput> createOutputs(Map<String, Object> reportParameters) {
        DashboardExecutionJob dashboardExecutionJob = (DashboardExecutionJob) jobContext.getReportExecutionJob();
        reportParameters.put("DashboardLabel", dashboardExecutionJob.getDashboardLabel());
        if (!detailedDashboardExport) {
            reportParameters.put("image", dashboardExecutionJob.getImageFile());
        }
        return super.createOutputs(reportParameters);
    }

    @Override
    protected ReportExecutionOutput getOutput(Byte format, String baseFilename) throws JobExecutionException {
        // format 16 exports the dashboard image itself as PNG
        if (format != null && format.byteValue() == 16) {
            DashboardExecutionJob dashboardExecutionJob = (DashboardExecutionJob) jobContext.getReportExecutionJob();
            final byte[] image = dashboardExecutionJob.getImage();
            final DashboardExportExecution dashboardExportExecution = dashboardExecutionJob.getDashboardExportExecution();
            // Without image bytes no PNG can be built, so the job fails here instead of exporting
            // an empty file.
            if (image == null) {
                throw new JobExecutionException("The dashboard image for " + dashboardExportExecution.getUri() +
                        " could not be obtained.");
            }

            PngReportOutputAdapter output;
            try {
                BufferedImage fullSizeImage = ImageIO.read(new ByteArrayInputStream(image));
                // The original bytes are kept when both sides already fit the reference size, e.g.
                // 800x600 against 1000x800. Only an image larger in either dimension is rescaled
                // and re-encoded.
                if (fullSizeImage.getHeight() <= dashboardExportExecution.getReferenceHeight()
                        && fullSizeImage.getWidth() <= dashboardExportExecution.getReferenceWidth()) {
                    //The image is smaller than the required size for output
                    output = new PngReportOutputAdapter(image);
                } else {
                    // The target canvas has the full reference size and the source pixel type;
                    // filter draws the scaled image into it.
                    BufferedImage scaledImage = new BufferedImage(dashboardExportExecution.getReferenceWidth(),
                            dashboardExportExecution.getReferenceHeight(), fullSizeImage.getType());

                    //selecting scale preserving ratio
                    double scaleX = ((double) dashboardExportExecution.getReferenceWidth()) / fullSizeImage.getWidth();
                    double scaleY = ((double) dashboardExportExecution.getReferenceHeight()) / fullSizeImage.getHeight();
                    // The smaller factor makes the whole image fit within the reference box. For
                    // example, a 2000x1000 image into 1000x800 gives 0.5 and 0.8, so it becomes
                    // 1000x500 and fits within 1000x800. The factor never exceeds 1 here.
                    double scale = Math.min(scaleX, scaleY);

                    AffineTransform scaleTransform = AffineTransform.getScaleInstance(scale, scale);
                    // Bilinear interpolation smooths the downscaled pixels, and filter returns the
                    // destination image it drew into.
                    AffineTransformOp bilinearScaleOp = new AffineTransformOp(scaleTransform, AffineTransformOp.TYPE_BILINEAR);
                    scaledImage = bilinearScaleOp.filter(fullSizeImage, scaledImage);

                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    ImageIO.write(scaledImage, "png", baos);

                    output = new PngReportOutputAdapter(baos.toByteArray());
                }
            } catch (IOException e) {
                // A read or encode failure does not stop the job: the unscaled image is exported
                // instead, with only a warning.
                log.warn("The dashboard output required size scale failed, exporting as is");
                output = new PngReportOutputAdapter(image);
            }

            return output;
        } else if (format != null && dashboardDetailedOutputMapping.containsKey(format)) {
            // The mapped name selects the parent's Output, which DetailedDashboardOutput wraps
            // together with the job context. Nothing is rendered until executeReport.
            String outputFormat = dashboardDetailedOutputMapping.get(format);
            Output reportOutput = (Output) getOutputFormatMap().get(outputFormat);
            return new DetailedDashboardOutput(
                    outputFormat, reportOutput, jobContext);
        } else {
            // A null format also lands here. Recording the fall-through lets executeReport skip
            // the parent report run for exports that are only image or detailed outputs.
            hasReportExecution = true;
            return super.getOutput(format, baseFilename);
        }
    }

    @Override
    protected void executeReport(Map<String, Object> reportParameters, List<ReportExecutionOutput> outputs) {
        // The ordinary report runs first, and only if some output needs it.
        if (hasReportExecution) {
            super.executeReport(reportParameters, outputs);
        }
        List<DetailedDashboardOutput> detailedOutputs = outputs.stream()
                .filter(DetailedDashboardOutput.class::isInstance)
                .map(DetailedDashboardOutput.class::cast)
                .collect(Collectors.toList());
        if (!detailedOutputs.isEmpty()) {
            // Detailed outputs are sorted by their pagination parameters with the shared
            // comparator before each one creates its output. Generation order therefore does not
            // follow the order of the outputs list.
            detailedOutputs.sort(Comparator.comparing(DetailedDashboardOutput::getPaginationParameters,
                    PaginationParamsExecutionComparator.instance()));
            detailedOutputs.stream()
                    .forEach(DetailedDashboardOutput::createOutput);
        }
    }

    @Override
    public boolean hasResult() {
        // With no ordinary report run there is no parent result to check, so image and detailed
        // exports report a result unconditionally.
        if (hasReportExecution) {
            return super.hasResult();
        }
        return true;
    }

    public Map<Byte, String> getDashboardDetailedOutputMapping() {
        return dashboardDetailedOutputMapping;
    }

    public void setDashboardDetailedOutputMapping(Map<Byte, String> dashboardDetailedOutputMapping) {
        this.dashboardDetailedOutputMapping = dashboardDetailedOutputMapping;
    }
}
