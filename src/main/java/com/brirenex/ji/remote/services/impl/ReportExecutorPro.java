/*
 * Extends the report executor so that report-options resources run through their own strategy, and
 * so that the JasperReports context carries an extra chart-image property. getStrategyForReport
 * picks RunReportOptionsStrategy for ReportOptions and defers to the base class for any other
 * resource. That strategy resolves the report unit the options refer to, merges the options'
 * stored input values into the run parameters, and then lets the generic strategy build the
 * request.
 */
package com.brirenex.ji.remote.services.impl;

import com.brirenex.jasperserver.api.engine.jasperreports.domain.impl.ReportUnitRequest;
import com.brirenex.jasperserver.api.metadata.common.domain.Resource;
import com.brirenex.jasperserver.api.metadata.jasperreports.domain.ReportUnit;
import com.brirenex.jasperserver.remote.exception.ResourceNotFoundException;
import com.brirenex.jasperserver.remote.services.ReportExecutionOptions;
import com.brirenex.jasperserver.remote.services.ReportExecutor;
import com.brirenex.jasperserver.remote.services.impl.ReportExecutorImpl;
import com.brirenex.ji.report.options.metadata.ReportOptions;

import java.util.Map;

import net.sf.jasperreports.engine.JasperReportsContext;
import net.sf.jasperreports.engine.SimpleJasperReportsContext;

import org.springframework.stereotype.Service;

@Service
public class ReportExecutorPro extends ReportExecutorImpl implements ReportExecutor {

    @Override
    protected RunReportStrategy getStrategyForReport(Resource report) {
        RunReportStrategy strategy;
        // The instanceof check routes only ReportOptions to the options strategy; every other
        // resource type keeps the base selection.
        if (report instanceof ReportOptions) {
            strategy = new RunReportOptionsStrategy();
        } else {
            strategy = super.getStrategyForReport(report);
        }
        return strategy;
    }

    public JasperReportsContext getJasperReportsContext(Boolean interactive){
        // The base context is set as the parent, so its properties stay visible while this layer
        // adds one more.
        SimpleJasperReportsContext context = new SimpleJasperReportsContext();
        context.setParent(super.getJasperReportsContext(interactive));
        // The value is the inverse of the interactive flag: interactive true sets "false", and
        // interactive false sets "true".
        context.setProperty("com.brirenex.jasperreports.highcharts.generate.image",  interactive ? Boolean.FALSE.toString(): Boolean.TRUE.toString());
        return context;
    }

    /**
     * Binds the generic strategy to ReportOptions and passes the enclosing executor to the
     * superclass constructor.
     */
    protected class RunReportOptionsStrategy extends GenericRunReportStrategy<ReportOptions> {
        protected RunReportOptionsStrategy() {
            super(ReportExecutorPro.this);
        }

        public String getConcreteReportURI(Resource reportResource) {
            // The URI returned is the reference URI of the report the options point to, not the
            // URI of the options resource itself.
            return ((ReportOptions)reportResource).getReport().getReferenceURI();
        }

        @Override
        protected ReportUnitRequest getReportUnitRequest(ReportOptions reportResource,
                                                         Map<String, Object> parameters,
                                                         JasperReportsContext context,
                                                         ReportExecutionOptions options) {
            // Stored input values are copied into the caller's map and replace any entries with
            // the same key. A null map adds nothing.
            if (reportResource.getInputValues() != null) {
                parameters.putAll(reportResource.getInputValues());
            }
            return super.getReportUnitRequest(reportResource, parameters, context, options);
        }

        public ReportUnit getReportUnit(Resource report) {
            try {
                return getResource(ReportUnit.class, getConcreteReportURI(report));
            } catch (ResourceNotFoundException e) {
                // A missing report unit becomes an IllegalStateException naming the URI, with the
                // original exception as its cause.
                throw new IllegalStateException("Couldn't find report unit "+ getConcreteReportURI(report) +" for report options", e);
            }
        }
    }
}
