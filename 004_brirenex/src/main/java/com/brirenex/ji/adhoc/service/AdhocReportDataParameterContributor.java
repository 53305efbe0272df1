/*
 * Adds data parameters to report runs, but only for reports carrying the "com.brirenex.ji.adhoc"
 * property; for any other report it returns null. For marked reports it walks the report's
 * elements to find a single Highcharts component and maps its chart type to an adhoc chart type
 * name. It also reads the flattened-table property as a Boolean flag.
 */
package com.brirenex.ji.adhoc.service;

import com.brirenex.jasperreports.highcharts.HighchartsConstants;
import com.brirenex.jasperreports.highcharts.charts.ChartComponent;
import com.brirenex.jasperserver.api.common.domain.ExecutionContext;
import com.brirenex.jasperserver.api.engine.jasperreports.domain.impl.ReportUnitRequestBase;
import com.brirenex.jasperserver.api.engine.jasperreports.service.impl.ReportDataParameterContributor;
import com.brirenex.jasperserver.api.metadata.jasperreports.domain.ReportUnit;
import com.brirenex.ji.adhoc.IntelligentChartStateDelegate;
import com.brirenex.ji.adhoc.jr.AdhocHighchartsSettingService;

import java.util.HashMap;
import java.util.Map;

import net.sf.jasperreports.engine.JRComponentElement;
import net.sf.jasperreports.engine.JRPropertiesUtil;
import net.sf.jasperreports.engine.JasperReport;
import net.sf.jasperreports.engine.component.ComponentKey;
import net.sf.jasperreports.engine.util.JRElementsVisitor;
import net.sf.jasperreports.engine.util.JRVisitorSupport;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class AdhocReportDataParameterContributor implements ReportDataParameterContributor {

	private static final Log log = LogFactory.getLog(AdhocReportDataParameterContributor.class);

	/**
	 * Keys under which the chart type name and the flattened flag are put into the returned map.
	 */
	public static final String PARAMETER_ADHOC_CHART_TYPE = "_AdHocChartType";
	public static final String PARAMETER_ADHOC_TABLE_FLATTENED_DATA_SET = "_AdHocTableFlattenedDS";

	public Map<String, Object> getDataParameters(ExecutionContext context, ReportUnitRequestBase reportUnitRequest, ReportUnit reportUnit, JasperReport report) {
		// Non-adhoc reports get null rather than an empty map.
		if (!report.getPropertiesMap().containsProperty("com.brirenex.ji.adhoc")) {
			return null;
		}

		Map<String, Object> dataParameters = new HashMap<String, Object>();
		addChartType(reportUnit, report, dataParameters);
		addTableFlattened(reportUnit, report, dataParameters);

		return dataParameters;
	}

	protected void addChartType(ReportUnit reportUnit, JasperReport report, Map<String, Object> dataParameters) {
		// The visitor keeps the first Highcharts component it meets and only sets a flag for any
		// later one.
		ChartLookupVisitor chartLookup = new ChartLookupVisitor();
		JRElementsVisitor.visitReport(report, chartLookup);
		// With no chart, the chart-type key is left out of the map entirely.
		if (chartLookup.chart == null) {
			return;
		}
		// With two or more charts, no single type applies, so the key is again left out; this is
		// logged only at debug level.
		if (chartLookup.multipleCharts) {
			if (log.isDebugEnabled()) {
				log.debug("Found several charts in report " + reportUnit.getURIString());
			}
			return;
		}
		
		String reportChartType = chartLookup.chart.getType();
		String adhocChartTypeName;
		// A chart with no type stores the key with a null value.
		if (reportChartType == null) {
			adhocChartTypeName = null;
		} else {
			// Report chart types that have no adhoc counterpart map to null and are also stored as
			// null.
			IntelligentChartStateDelegate.ChartType adhocChartType = AdhocHighchartsSettingService.getAdhocChartType(reportChartType);
			if (adhocChartType == null) {
				adhocChartTypeName = null;
				if (log.isDebugEnabled()) {
					log.debug("Unsupported Adhoc chart type " + reportChartType + " for report " + reportUnit.getURIString());
				}
			} else {
				adhocChartTypeName = adhocChartType.toString();
				if (log.isDebugEnabled()) {
					log.debug("Adhoc chart type " + adhocChartTypeName + " for report " + reportUnit.getURIString());
				}
			}
		}
		
		// Unlike the no-chart and multi-chart cases, this put always runs, so the key may be
		// present with a null value.
		dataParameters.put(PARAMETER_ADHOC_CHART_TYPE, adhocChartTypeName);
	}

	protected void addTableFlattened(ReportUnit reportUnit, JasperReport report, Map<String, Object> dataParameters) {
		// A missing property or any value other than a true string yields false, so the flag is
		// always present as a Boolean.
		String flattenedProp = report.getPropertiesMap().getProperty("com.brirenex.jasperserver.adhoc.table.flattened.data.set");
		boolean flattened = JRPropertiesUtil.asBoolean(flattenedProp);
		if (log.isDebugEnabled()) {
			log.debug("Adhoc table flattened DS " + flattened + " for report " + reportUnit.getURIString());
		}
		dataParameters.put(PARAMETER_ADHOC_TABLE_FLATTENED_DATA_SET, flattened);
	}

	/**
	 * Collects Highcharts components found during a JRElementsVisitor walk over the report.
	 */
	protected static class ChartLookupVisitor extends JRVisitorSupport {
		protected ChartComponent chart;
		protected boolean multipleCharts;
		
		/**
		 * A component counts only when both its namespace and its name equal those of the default
		 * Highcharts component key.
		 */
		public void visitComponentElement(JRComponentElement componentElement) {
			ComponentKey componentKey = componentElement.getComponentKey();
			if (
					componentKey.getNamespace().equals(HighchartsConstants.DEFAULT_COMPONENT_KEY.getNamespace()) &&
					componentKey.getName().equals(HighchartsConstants.DEFAULT_COMPONENT_KEY.getName())
					) {
				if (chart == null) {
					chart = (ChartComponent) componentElement.getComponent();
				} else {
					multipleCharts = true;
				}
			}
		}
	}

}
