/*
 * Adds Adhoc-specific parameters to a report data request, but only for reports that carry the
 * "com.brirenex.ji.adhoc" property. One parameter is the Adhoc chart type, found by visiting the
 * report's elements for a Highcharts component and mapping its type. The other is a boolean saying
 * whether the table data set is flattened. The chart visitor keeps the first chart it finds and
 * flags any further one.
 */
package com.brirenex.ji.adhoc.service;

import com.brirenex.jasperreports.highcharts.HighchartsConstants;
import com.brirenex.jasperreports.highcharts.charts.ChartComponent;
import com.brirenex.jasperserver.api.common.domain.ExecutionContext;
import com.brirenex.jasperserver.api.engine.jasperreports.domain.impl.ReportUnitRequestBase;
import com.brirenex.jasperserver.api.engine.jasperreports.service.impl.ReportDataParameterContributor;
import com.brirenex.jasperserver.api.engine.jasperreports.service.impl.ReportDataParameters;
import com.brirenex.jasperserver.api.metadata.jasperreports.domain.ReportUnit;
import com.brirenex.ji.adhoc.IntelligentChartStateDelegate;
import com.brirenex.ji.adhoc.jr.AdhocHighchartsSettingService;

import net.sf.jasperreports.engine.JRComponentElement;
import net.sf.jasperreports.engine.JRPropertiesUtil;
import net.sf.jasperreports.engine.JasperReport;
import net.sf.jasperreports.engine.component.ComponentKey;
import net.sf.jasperreports.engine.util.JRElementsVisitor;
import net.sf.jasperreports.engine.util.JRVisitorSupport;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Adds Adhoc-specific parameters to report data requests. Reports without the
 * "com.brirenex.ji.adhoc" property get none.
 */
public class AdhocReportDataParameterContributor implements ReportDataParameterContributor {

    private static final Log log = LogFactory.getLog(AdhocReportDataParameterContributor.class);


    /** Parameter key for Adhoc Chart Type */
    public static final String PARAMETER_ADHOC_CHART_TYPE = "_AdHocChartType";

    public void addDataParameters(ExecutionContext context, ReportUnitRequestBase request,
            ReportUnit reportUnit, JasperReport report, ReportDataParameters parameters) {

        // Only the presence of the property is checked, not its value.
        if (!report.getPropertiesMap().containsProperty("com.brirenex.ji.adhoc")) {
            // report is not an adhoc report
            return;
        }

        addChartType(reportUnit, report, parameters);
        addTableFlattened(reportUnit, report, parameters);
    }

    /**
     * The chart type parameter is not added at all when the report has no chart or several charts.
     * It is added with a null value when the chart has no type or its type has no Adhoc mapping.
     */
    protected void addChartType(ReportUnit reportUnit, JasperReport report, ReportDataParameters parameters) {
        ChartLookupVisitor chartLookup = new ChartLookupVisitor();
        JRElementsVisitor.visitReport(report, chartLookup);
        if (chartLookup.chart == null) {
            // adhoc report does not contain a chart
            return;
        }

        String adhocChartTypeName;
        if (chartLookup.multipleCharts) {
            if (log.isDebugEnabled())  {
                log.debug("Found several charts in report " + reportUnit.getURIString());
            }
            // With several charts no single type applies, so the method returns before the
            // parameter is added.
            return;
        } else {
            String reportChartType = chartLookup.chart.getType();
            if (reportChartType == null) {
                adhocChartTypeName = null;
            } else {
                // A null result means the Highcharts type has no Adhoc equivalent.
                IntelligentChartStateDelegate.ChartType adhocChartType = AdhocHighchartsSettingService.getAdhocChartType(reportChartType);
                if (adhocChartType == null) {
                    adhocChartTypeName = null;
                    if (log.isDebugEnabled())  {
                        log.debug("Unsupported Adhoc chart type " + reportChartType + " for report " + reportUnit.getURIString());
                    }
                } else {
                    adhocChartTypeName = adhocChartType.toString();
                    if (log.isDebugEnabled())  {
                        log.debug("Adhoc chart type " + adhocChartTypeName + " for report " + reportUnit.getURIString());
                    }
                }
            }
        }

        parameters.addReportParameter(PARAMETER_ADHOC_CHART_TYPE, adhocChartTypeName);
    }

    /**
     * Always adds the parameter. A missing property, or any value other than "true" in any case,
     * gives false.
     */
    protected void addTableFlattened(ReportUnit reportUnit, JasperReport report, ReportDataParameters parameters) {
        String flattenedProp = report.getPropertiesMap().getProperty("com.brirenex.jasperserver.adhoc.table.flattened.data.set");
        boolean flattened = JRPropertiesUtil.asBoolean(flattenedProp);
        if (log.isDebugEnabled())  {
            log.debug("Adhoc table flattened DS " + flattened + " for report " + reportUnit.getURIString());
        }

        parameters.addReportParameter("_AdHocTableFlattenedDS", flattened);
    }

    /**
     * Matches components whose key has the same namespace and name as the default Highcharts key.
     * The first match is stored in chart, and later matches only set multipleCharts, so chart
     * never changes once set.
     */
    protected static class ChartLookupVisitor extends JRVisitorSupport {
        protected ChartComponent chart;
        protected boolean multipleCharts;

        @Override
        public void visitComponentElement(JRComponentElement componentElement) {
            // component elements can contain charts
            ComponentKey componentKey = componentElement.getComponentKey();
            if (componentKey.getNamespace().equals(HighchartsConstants.DEFAULT_COMPONENT_KEY.getNamespace())
                    && componentKey.getName().equals(HighchartsConstants.DEFAULT_COMPONENT_KEY.getName())) {
                if (chart == null) {
                    this.chart = (ChartComponent) componentElement.getComponent();
                } else {
                    multipleCharts = true;
                }
            }
        }
    }
}
