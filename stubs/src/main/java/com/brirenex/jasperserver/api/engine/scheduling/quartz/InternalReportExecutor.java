/*
 * Stand-in for com.brirenex.jasperserver.api.engine.scheduling.quartz.InternalReportExecutor,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.api.engine.scheduling.quartz;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.brirenex.jasperserver.api.JSException;
import com.brirenex.jasperserver.api.engine.scheduling.domain.ReportJob;

import org.quartz.JobExecutionException;

public class InternalReportExecutor implements ReportExecutor {

    protected ReportJobContext jobContext;
    protected ReportJob jobDetails;
    private Map outputFormatMap;

    public void init(ReportJobContext jobContext) {
        this.jobContext = jobContext;
        this.jobDetails = jobContext.getReportJob();
    }

    public Map getOutputFormatMap() {
        return outputFormatMap;
    }

    public void setOutputFormatMap(Map outputFormatMap) {
        this.outputFormatMap = outputFormatMap;
    }

    /**
     * One output per output format of the job, named after the job's base file name.
     */
    public List<? extends ReportExecutionOutput> createOutputs(Map<String, Object> reportParameters) {
        List<ReportExecutionOutput> outputs = new ArrayList<ReportExecutionOutput>();
        for (Byte format : jobDetails.getOutputFormatsSet()) {
            try {
                outputs.add(getOutput(format, jobContext.getBaseFilename()));
            } catch (JobExecutionException e) {
                throw new JSException(e);
            }
        }
        return outputs;
    }

    protected ReportExecutionOutput getOutput(Byte format, String baseFilename) throws JobExecutionException {
        throw new UnsupportedOperationException("InternalReportExecutor.getOutput");
    }

    protected void executeReport(Map<String, Object> reportParameters, List<ReportExecutionOutput> outputs) {
        throw new UnsupportedOperationException("InternalReportExecutor.executeReport");
    }

    public boolean hasResult() {
        throw new UnsupportedOperationException("InternalReportExecutor.hasResult");
    }
}
