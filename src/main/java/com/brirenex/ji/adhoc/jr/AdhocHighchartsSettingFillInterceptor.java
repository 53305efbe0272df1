/*
 * During report fill, when a chart setting is created, copies the ad hoc chart flags from the
 * report's parameter values onto the generic print element. It also puts the report locale and any
 * updated chart type into the setting's property map. AdhocHighchartsSettingService later reads
 * that map: the locale is used for its localized messages and the updated type overrides the chart
 * type.
 */
package com.brirenex.ji.adhoc.jr;

import com.brirenex.jasperreports.highcharts.charts.settings.ChartSettingFillInterceptor;
import com.brirenex.jasperreports.highcharts.charts.settings.PrintChartSetting;

import java.util.Locale;
import java.util.Map;

import net.sf.jasperreports.engine.JRGenericPrintElement;
import net.sf.jasperreports.engine.JRParameter;
import net.sf.jasperreports.engine.component.FillContext;

import org.springframework.context.i18n.LocaleContextHolder;

public class AdhocHighchartsSettingFillInterceptor implements ChartSettingFillInterceptor {

	
	/**
	 * Boolean report parameters read below; each one is copied only when the report supplies a
	 * value.
	 */
	public static final String PARAMETER_ADHOC_CHART_TIMESERIES_ENABLED = "_AdHocChartTimeSeriesEnabled";
	public static final String PARAMETER_ADHOC_CHART_TREEMAP_ENABLED = "_AdHocChartTreemapEnabled";	
	public static final String PARAMETER_ADHOC_CHART_GAUGES_ENABLED = "_AdHocChartGaugesEnabled";
	
	/**
	 * String report parameter, copied into the setting properties under the key the service reads
	 * as PARAMETER_ADHOC_UPDATED_CHART_TYPE.
	 */
	public static final String PARAMETER_ADHOC_CHART_UPDATED_TYPE = "_AdHocChartUpdatedType";

	@Override
	public void printChartSettingCreated(FillContext fillContext, JRGenericPrintElement printElement,
			PrintChartSetting printSetting) {

		// Holds the parameter values of the fill that is currently running, keyed by parameter
		// name.
		Map<String, Object> parameterValues = fillContext.getFiller().getParameterValuesMap();

		Boolean timeSeriesEnabled = (Boolean) parameterValues.get(PARAMETER_ADHOC_CHART_TIMESERIES_ENABLED);

		// A null value means the parameter was not set, and the element parameter is then left
		// unset.
		if (timeSeriesEnabled != null) {
			printElement.setParameterValue("_jrhc_datetime_supported",
					timeSeriesEnabled);
		}
		
		Boolean treemapEnabled = (Boolean) parameterValues.get(PARAMETER_ADHOC_CHART_TREEMAP_ENABLED);

		if (treemapEnabled != null) {
			printElement.setParameterValue("_jrhc_treemap_supported",
					treemapEnabled);
		}

		Boolean gaugesEnabled = (Boolean) parameterValues.get(PARAMETER_ADHOC_CHART_GAUGES_ENABLED);

		if (gaugesEnabled != null) {
			printElement.setParameterValue("_jrhc_gauges_supported",
					gaugesEnabled);
		}
		
		Locale locale = (Locale) parameterValues.get(JRParameter.REPORT_LOCALE);
		// Falls back to the locale bound to the current thread through Spring's
		// LocaleContextHolder, so a locale is always present for getI18nMessages in the service.
		printSetting.getPropertyValues().put(JRParameter.REPORT_LOCALE, (locale == null) ? LocaleContextHolder.getLocale() : locale);
		
		
		String updatedType = (String) parameterValues.get(PARAMETER_ADHOC_CHART_UPDATED_TYPE);
		
		// When it is absent, the service falls back to the chart type from its chart context.
		if (updatedType != null) {
			printSetting.getPropertyValues().put("_JRS_ADHOC_UPDATED_CHART_TYPE", updatedType);
		}

	}


}
