/*
 * Runs when a print chart setting is created during report filling and reads the filler's
 * parameter values. It copies an ad hoc time-series flag onto the print element, but only when one
 * was supplied. It then stores a report locale on the setting, taking the report's own locale or,
 * if that is absent, Spring's thread-bound locale.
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

    public static final String PARAMETER_ADHOC_CHART_TIMESERIES_ENABLED = "_AdHocChartTimeSeriesEnabled";
    
    @Override
    public void printChartSettingCreated(FillContext fillContext, JRGenericPrintElement printElement,
            PrintChartSetting printSetting) {
        Map<String, Object> parameterValues = fillContext.getFiller().getParameterValuesMap();
        
        // The value is cast to Boolean, so a non-Boolean value under this key throws
        // ClassCastException. When the key is absent, the print element's
        // "_jrhc_datetime_supported" parameter is left untouched rather than set to false.
        Boolean timeSeriesEnabled = (Boolean) parameterValues.get(PARAMETER_ADHOC_CHART_TIMESERIES_ENABLED);
        if (timeSeriesEnabled != null) {
            printElement.setParameterValue("_jrhc_datetime_supported", timeSeriesEnabled);
        }
        
        Locale locale = (Locale) parameterValues.get(JRParameter.REPORT_LOCALE);
        if (locale == null) {
            locale = LocaleContextHolder.getLocale();
        }
        // The fallback means the setting's property map always holds a non-null locale under
        // REPORT_LOCALE, provided LocaleContextHolder returns one.
        printSetting.getPropertyValues().put(JRParameter.REPORT_LOCALE, locale);
    }
}
