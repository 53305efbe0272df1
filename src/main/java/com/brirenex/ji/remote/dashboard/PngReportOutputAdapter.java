package com.brirenex.ji.remote.dashboard;

import com.brirenex.jasperserver.api.engine.scheduling.quartz.AbstractReportOutput;
import com.brirenex.jasperserver.api.engine.scheduling.quartz.ReportJobContext;
import com.brirenex.jasperserver.api.engine.scheduling.quartz.ReportOutput;
import com.brirenex.jasperserver.api.metadata.common.domain.DataContainer;

import java.io.IOException;

import net.sf.jasperreports.engine.JRPropertiesHolder;
import net.sf.jasperreports.engine.JasperPrint;

import org.quartz.JobExecutionException;

/**
 * Wraps an already rendered PNG image as a scheduler report output. It ignores the JasperPrint it
 * is given and writes the stored bytes into a data container created by the job context.
 */
public class PngReportOutputAdapter extends AbstractReportOutput {
    private byte[] image;

    public PngReportOutputAdapter(byte[] image) {
        this.image = image;
    }

    @Override
    public ReportOutput getOutput(ReportJobContext jobContext, JasperPrint jasperPrint) throws JobExecutionException {
        DataContainer dataContainer = jobContext.createDataContainer(this);
        try {
            // A write failure is rethrown as JobExecutionException, so the scheduler sees the job
            // fail.
            dataContainer.getOutputStream().write(image);
        } catch (IOException e) {
            throw new JobExecutionException("Cannot fill dataContainer", e);
        }

        // The file name is the job's base filename plus ".png", so "sales" becomes "sales.png",
        // and the output is tagged "img".
        return new ReportOutput(dataContainer, "img", jobContext.getBaseFilename().concat(".png"));
    }

    @Override
    public Boolean isPaginationPreferred(JRPropertiesHolder jrPropertiesHolder) {
        // A single image has no pages, so pagination is never preferred.
        return false;
    }
}
