/*
 * Extends executor selection so that non-dashboard jobs can run on a JRIO executor, while
 * dashboard jobs still take the parent's dashboard branch. For other jobs, reportExecutor checks
 * in turn that JRIO is enabled, that every output format has a JRIO mapping, and that the
 * execution ruler accepts the report URI with its tenant override. It falls back to the standard
 * executor at the first failed check. The ruler, format mapping and overrider are set through
 * setters, while the JRIO executor comes from an injected provider.
 */
package com.brirenex.ji.remote.dashboard;

import com.brirenex.jasperserver.api.engine.scheduling.quartz.ReportExecutor;
import com.brirenex.jasperserver.api.engine.scheduling.quartz.ReportJobContext;
import com.brirenex.jasperserver.multipleTenancy.jrio.JRIOExecutionRuler;
import com.brirenex.jasperserver.multipleTenancy.jrio.JRIORequestReportOverrider;
import com.brirenex.jasperserver.multipleTenancy.jrio.ReportTenantOverride;
import com.brirenex.ji.jrio.scheduler.JRIOReportExecutor;
import com.brirenex.ji.jrio.scheduler.OutputFormatsMapping;

import java.util.Set;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Provider;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Producer and factory for {@link com.brirenex.jasperserver.api.engine.scheduling.quartz.InternalReportExecutor}
 * supporting JRIO executions.
 */
public class JRIOReportExecutorProducer extends InternalDashboardExecutorProducer {
    private static final Log log = LogFactory.getLog(JRIOReportExecutorProducer.class);

    /**
     * Resolves the tenant override for a report URI, which runInJRIO weighs together with the URI.
     */
    private JRIORequestReportOverrider requestReportOverrider;
    private JRIOExecutionRuler jrioExecutionRuler;
    private OutputFormatsMapping outputFormatsMapping;

    /**
     * Supplies the JRIO executor; each approved job gets one from get() and initializes it with
     * its own context.
     */
    @Inject
    @Named("mtJRIOReportExecutor")
    private Provider<JRIOReportExecutor> jrioExecutorProvider;

    @Override
    protected ReportExecutor reportExecutor(ReportJobContext reportJobContext) {
        if (!jrioExecutionRuler.isJRIOExecutionEnabled()) {
            return super.reportExecutor(reportJobContext);
        }

        Set<Byte> outputFormats = reportJobContext.getReportJob().getOutputFormatsSet();
        // An empty format set leaves this true, so such a job goes on to the rule check.
        boolean formatsSupported = true;
        for (Byte outputFormat : outputFormats) {
            // A format counts as supported when the mapping returns non-null for it. The first
            // unsupported format ends the loop, since one is enough to rule out JRIO.
            if (null != outputFormatsMapping.outputFormatMapping(outputFormat)) {
                continue;
            }

            if (log.isDebugEnabled()) {
                log.debug("output format " + outputFormat + " not supported by JRIO");
            }

            formatsSupported = false;
            break;
        }

        if (!formatsSupported) {
            return super.reportExecutor(reportJobContext);
        }

        String reportUnitURI = reportJobContext.getReportUnitURI();
        // The override is looked up only after the format check passes, so jobs with unsupported
        // formats never reach the overrider.
        ReportTenantOverride reportOverride = requestReportOverrider.overrideRequestReport(reportUnitURI);
        if (!jrioExecutionRuler.runInJRIO(reportUnitURI, reportOverride)) {
            if (log.isDebugEnabled()) {
                log.debug("JRIO execution rejected for " + reportUnitURI);
            }
            return super.reportExecutor(reportJobContext);
        }

        if (log.isDebugEnabled()) {
            log.debug("JRIO execution approved for " + reportUnitURI);
        }

        JRIOReportExecutor jrioExecutor = jrioExecutorProvider.get();
        jrioExecutor.init(reportJobContext);
        return jrioExecutor;
    }

    public JRIOExecutionRuler getJrioExecutionRuler() {
        return jrioExecutionRuler;
    }

    public void setJrioExecutionRuler(JRIOExecutionRuler jrioExecutionRuler) {
        this.jrioExecutionRuler = jrioExecutionRuler;
    }

    public OutputFormatsMapping getOutputFormatsMapping() {
        return outputFormatsMapping;
    }

    public void setOutputFormatsMapping(OutputFormatsMapping outputFormatsMapping) {
        this.outputFormatsMapping = outputFormatsMapping;
    }

    public JRIORequestReportOverrider getRequestReportOverrider() {
        return requestReportOverrider;
    }

    public void setRequestReportOverrider(JRIORequestReportOverrider requestReportOverrider) {
        this.requestReportOverrider = requestReportOverrider;
    }
}
