/*
 * Turns an ad hoc chart setting into a JSON descriptor that is appended to the chart script, then
 * registers the script resources and marks the chart options as created. perform reads the chart
 * state and query data JSON from the setting properties, and reads the locale and optional updated
 * chart type placed there by AdhocHighchartsSettingFillInterceptor. The report chart type name is
 * translated to an ad hoc ChartType through a static lookup table. The script resources, message
 * source and message key map are injected through setters and must be set before perform runs.
 */
package com.brirenex.ji.adhoc.jr;

import com.brirenex.jasperreports.highcharts.charts.render.ScriptResource;
import com.brirenex.jasperreports.highcharts.charts.services.ChartSettingService;
import com.brirenex.jasperreports.highcharts.charts.settings.ChartSettingContext;
import com.brirenex.jasperreports.highcharts.charts.settings.PrintChartSetting;
import com.brirenex.ji.adhoc.IntelligentChartStateDelegate.ChartType;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;

import net.sf.jasperreports.engine.JRGenericPrintElement;
import net.sf.jasperreports.engine.JRParameter;
import net.sf.jasperreports.engine.JRRuntimeException;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.util.JRStringUtil;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.JSONException;
import org.json.JSONObject;
import org.springframework.context.MessageSource;

public class AdhocHighchartsSettingService implements ChartSettingService{
	
	private static final Log log = LogFactory.getLog(AdhocHighchartsSettingService.class);
	
	
	public static final String CHART_SETTINGS_NAME = "_jrs_adhoc";
	
	/**
	 * Setting property keys whose values must be Strings of JSON text. perform appends them
	 * verbatim into the descriptor.
	 */
	public static final String PARAMETER_ADHOC_CHART_STATE = "_JRS_ADHOC_CHART_STATE";
	public static final String PARAMETER_ADHOC_QUERY_DATA = "_JRS_ADHOC_QUERY_DATA";
	
	/**
	 * Same key the fill interceptor writes. When present, it takes precedence over the chart type
	 * from the context.
	 */
	public static final String PARAMETER_ADHOC_UPDATED_CHART_TYPE = "_JRS_ADHOC_UPDATED_CHART_TYPE";
	
	
	/**
	 * Emitted as the "service" field of the descriptor.
	 */
	public static final String NAME = "adhocHighchartsSettingService";
	
	
	/**
	 * Always registered after the injected script resources.
	 */
	protected static final String SCRIPT_RESOURCE_KEY = "com.brirenex.ji.adhoc.highcharts.setting.service.js";
	
	/**
	 * Keys are report chart type names, values are ad hoc types. It is filled once in the static
	 * block and only read afterwards. The mapping is not one-to-one: AREA_SPLINE_CHART and
	 * STACKED_PERCENT_AREA_SPLINE_CHART both map to SPLINE_AREA.
	 */
	private static final Map<String, ChartType> CHART_TYPE_MAPPING = 
			new HashMap<String, ChartType>();
	
	static {
		CHART_TYPE_MAPPING.put(com.brirenex.jasperreports.highcharts.charts.ChartType.COLUMN_CHART.getName(), ChartType.COLUMN);
		CHART_TYPE_MAPPING.put(com.brirenex.jasperreports.highcharts.charts.ChartType.STACKED_COLUMN_CHART.getName(), ChartType.STACKED_COLUMN);
		CHART_TYPE_MAPPING.put(com.brirenex.jasperreports.highcharts.charts.ChartType.STACKED_PERCENT_COLUMN_CHART.getName(), ChartType.PERCENT_COLUMN);
		CHART_TYPE_MAPPING.put(com.brirenex.jasperreports.highcharts.charts.ChartType.BAR_CHART.getName(), ChartType.BAR);
		CHART_TYPE_MAPPING.put(com.brirenex.jasperreports.highcharts.charts.ChartType.STACKED_BAR_CHART.getName(), ChartType.STACKED_BAR);
		CHART_TYPE_MAPPING.put(com.brirenex.jasperreports.highcharts.charts.ChartType.STACKED_PERCENT_BAR_CHART.getName(), ChartType.PERCENT_BAR);
		CHART_TYPE_MAPPING.put(com.brirenex.jasperreports.highcharts.charts.ChartType.LINE_CHART.getName(), ChartType.LINE);
		CHART_TYPE_MAPPING.put(com.brirenex.jasperreports.highcharts.charts.ChartType.AREA_CHART.getName(), ChartType.AREA);
		CHART_TYPE_MAPPING.put(com.brirenex.jasperreports.highcharts.charts.ChartType.AREA_SPLINE_CHART.getName(), ChartType.SPLINE_AREA);
		CHART_TYPE_MAPPING.put(com.brirenex.jasperreports.highcharts.charts.ChartType.STACKED_AREA_CHART.getName(), ChartType.STACKED_AREA);
		CHART_TYPE_MAPPING.put(com.brirenex.jasperreports.highcharts.charts.ChartType.STACKED_PERCENT_AREA_CHART.getName(), ChartType.PERCENT_AREA);
		CHART_TYPE_MAPPING.put(com.brirenex.jasperreports.highcharts.charts.ChartType.PIE_CHART.getName(), ChartType.PIE);
		CHART_TYPE_MAPPING.put(com.brirenex.jasperreports.highcharts.charts.ChartType.DUAL_LEVEL_PIE.getName(), ChartType.DUAL_LEVEL_PIE);
		CHART_TYPE_MAPPING.put(com.brirenex.jasperreports.highcharts.charts.ChartType.SEMI_PIE.getName(), ChartType.SEMI_PIE);
		CHART_TYPE_MAPPING.put(com.brirenex.jasperreports.highcharts.charts.ChartType.SPLINE_CHART.getName(), ChartType.SPLINE);

		CHART_TYPE_MAPPING.put(com.brirenex.jasperreports.highcharts.charts.ChartType.TIME_SERIES_LINE_CHART.getName(), ChartType.LINE_TIME_SERIES);
		CHART_TYPE_MAPPING.put(com.brirenex.jasperreports.highcharts.charts.ChartType.TIME_SERIES_SPLINE_CHART.getName(), ChartType.SPLINE_TIME_SERIES);
		CHART_TYPE_MAPPING.put(com.brirenex.jasperreports.highcharts.charts.ChartType.TIME_SERIES_AREA_CHART.getName(), ChartType.AREA_TIME_SERIES);
		CHART_TYPE_MAPPING.put(com.brirenex.jasperreports.highcharts.charts.ChartType.TIME_SERIES_AREA_SPLINE_CHART.getName(), ChartType.SPLINE_AREA_TIME_SERIES);

 		CHART_TYPE_MAPPING.put(com.brirenex.jasperreports.highcharts.charts.ChartType.COLUMN_LINE.getName(), ChartType.COLUMN_LINE);
 		CHART_TYPE_MAPPING.put(com.brirenex.jasperreports.highcharts.charts.ChartType.COLUMN_SPLINE.getName(), ChartType.COLUMN_SPLINE);
 		CHART_TYPE_MAPPING.put(com.brirenex.jasperreports.highcharts.charts.ChartType.STACKED_COLUMN_LINE.getName(), ChartType.STACKED_COLUMN_LINE);
 		CHART_TYPE_MAPPING.put(com.brirenex.jasperreports.highcharts.charts.ChartType.STACKED_COLUMN_SPLINE.getName(), ChartType.STACKED_COLUMN_SPLINE);
		CHART_TYPE_MAPPING.put(com.brirenex.jasperreports.highcharts.charts.ChartType.STACKED_PERCENT_AREA_SPLINE_CHART.getName(), ChartType.SPLINE_AREA);
		
		
 		CHART_TYPE_MAPPING.put(com.brirenex.jasperreports.highcharts.charts.ChartType.MULTI_AXIS_LINE.getName(), ChartType.MULTI_AXIS_LINE);
 		CHART_TYPE_MAPPING.put(com.brirenex.jasperreports.highcharts.charts.ChartType.MULTI_AXIS_SPLINE.getName(), ChartType.MULTI_AXIS_SPLINE);
 		CHART_TYPE_MAPPING.put(com.brirenex.jasperreports.highcharts.charts.ChartType.MULTI_AXIS_COLUMN.getName(), ChartType.MULTI_AXIS_COLUMN);

 		CHART_TYPE_MAPPING.put(com.brirenex.jasperreports.highcharts.charts.ChartType.SCATTER.getName(), ChartType.SCATTER);
 		CHART_TYPE_MAPPING.put(com.brirenex.jasperreports.highcharts.charts.ChartType.BUBBLE.getName(), ChartType.BUBBLE);
 		CHART_TYPE_MAPPING.put(com.brirenex.jasperreports.highcharts.charts.ChartType.SPIDER_COLUMN.getName(), ChartType.SPIDER_COLUMN);
 		CHART_TYPE_MAPPING.put(com.brirenex.jasperreports.highcharts.charts.ChartType.SPIDER_LINE.getName(), ChartType.SPIDER_LINE);
 		CHART_TYPE_MAPPING.put(com.brirenex.jasperreports.highcharts.charts.ChartType.SPIDER_AREA.getName(), ChartType.SPIDER_AREA);

 		CHART_TYPE_MAPPING.put(com.brirenex.jasperreports.highcharts.charts.ChartType.HEAT_MAP.getName(), ChartType.HEAT_MAP);
 		CHART_TYPE_MAPPING.put(com.brirenex.jasperreports.highcharts.charts.ChartType.TIME_SERIES_HEAT_MAP.getName(), ChartType.HEAT_MAP_TIME_SERIES);
 		
 		CHART_TYPE_MAPPING.put(com.brirenex.jasperreports.highcharts.charts.ChartType.DUAL_MEASURE_TREE_MAP.getName(), ChartType.DUAL_MEASURE_TREE_MAP);
 		CHART_TYPE_MAPPING.put(com.brirenex.jasperreports.highcharts.charts.ChartType.TREE_MAP.getName(), ChartType.TREE_MAP);
 		CHART_TYPE_MAPPING.put(com.brirenex.jasperreports.highcharts.charts.ChartType.ONE_PARENT_TREE_MAP.getName(), ChartType.ONE_PARENT_TREE_MAP);

 		CHART_TYPE_MAPPING.put(com.brirenex.jasperreports.highcharts.charts.ChartType.TILE_MAP.getName(), ChartType.TILE_MAP);
 		
 		// This key is a literal string rather than a name taken from the report ChartType enum.
 		CHART_TYPE_MAPPING.put("speedometer", ChartType.SPEEDOMETER);
 		CHART_TYPE_MAPPING.put(com.brirenex.jasperreports.highcharts.charts.ChartType.ARC_GAUGE.getName(), ChartType.ARC_GAUGE);
 		CHART_TYPE_MAPPING.put(com.brirenex.jasperreports.highcharts.charts.ChartType.GAUGE.getName(), ChartType.GAUGE);
 		CHART_TYPE_MAPPING.put(com.brirenex.jasperreports.highcharts.charts.ChartType.MULTI_LEVEL_GAUGE.getName(), ChartType.MULTI_LEVEL_GAUGE);
	}
	
	
	/**
	 * Returns null for a name with no entry, including null. For example, COLUMN_CHART's name
	 * yields ChartType.COLUMN.
	 */
	public static ChartType getAdhocChartType(String reportChartType) {
		return CHART_TYPE_MAPPING.get(reportChartType);
	}

	private Map<String, ScriptResource> scriptResources;
	
	/**
	 * Each key becomes a field name in the messages JSON, and its value is the message code looked
	 * up for that field.
	 */
	private Map<String, String> includeMessageKeysAs;

	private MessageSource messageSource;
	
	public AdhocHighchartsSettingService() {}
	
	@Override
	public void perform(ChartSettingContext context,
			PrintChartSetting chartSetting) {
		
		Map<String, Object> settingProperties = chartSetting.getPropertyValues();
		
		// Throws JRRuntimeException if either value is missing or not a String, before any part of
		// the script is appended.
		String chartStateJson = getTypedParameter(settingProperties, PARAMETER_ADHOC_CHART_STATE, String.class);
		
		String queryDataJson = getTypedParameter(settingProperties, PARAMETER_ADHOC_QUERY_DATA, String.class);

		
		// Also forms the container id, e.g. a variable named opts gives "Highc_opts".
		String highchartsOptionsVariableName = context.getHighchartsOptionsVariableName();
	    
		StringBuilder script = new StringBuilder();
		
		//Adhoc Highcharts java service
		script.append("{\"service\": \"").append(NAME).append("\", \"data\": {\n");
		
		//chart state parameter
		script.append("\"chartState\": ").append(chartStateJson).append(",\n");

		//query data
		script.append("\"queryData\": ").append(queryDataJson).append(",\n");
		
		//chart type, if there is updated chart type for the whole chart
		//use it, otherwise use the one from the chart context.
		String chartComponentType = (String) settingProperties.get(PARAMETER_ADHOC_UPDATED_CHART_TYPE);
		// A null updated type falls back to the chart type from the context.
		if (chartComponentType == null) {
			chartComponentType = context.getChartType();
		}
		
		// When the type is still null or has no mapping, no chartType field is written. An
		// unmapped type is also logged at warn level.
		if (chartComponentType != null) {
			ChartType adhocChartType = getAdhocChartType(chartComponentType);
			if (adhocChartType == null) {
				if (log.isWarnEnabled()) {
					log.warn("Unsupported chart type " + chartComponentType + " for AdHoc");
				}
			} else {
				// The enum's toString text is what the client script receives as chartType.
				String adhocChartTypeName = adhocChartType.toString();
				
				if (log.isDebugEnabled()) {
					log.debug("setting chart state type to " + adhocChartTypeName);
				}
				
				script.append("\"chartType\": \"")
					.append(adhocChartTypeName)
					.append("\",\n");

				// The field is written only when true, so for other types it is absent rather than
				// false.
				boolean recreateOptionsOnResize = recreateOptionsOnResize(adhocChartType);
				
				if (recreateOptionsOnResize) {
					script.append("\"recreateOptionsOnResize\": ")
						.append(recreateOptionsOnResize)
						.append(",\n");
				}
			}
		}
		
		//add chart width and height parameters
		JRGenericPrintElement element = context.getChartElement();
		// Width and height come from the chart element's size, and messages is a JSON object from
		// getI18nMessages. Every field up to here ends with ",\n" because chartContainerId always
		// follows.
		script.append("\"extraOptions\": ")
			.append("{\"width\": ")
			.append(element.getWidth())
			.append(", \"height\": ")
			.append(element.getHeight())
			.append(", \"messages\" : ")
			.append(getI18nMessages(chartSetting))
			.append("},\n");
		
		// This service always reports false here.
		script.append("\"isViewer\": ")
			.append("false,\n");

		
		// chartContainerId has no trailing comma, so the optional fields below start with ", ".
		script.append("\"chartContainerId\": \"Highc_")
			.append(highchartsOptionsVariableName)
			.append("\"");
		
		// The locale and time zone fields are added only when an exported report is available.
		// Their values are JSON-escaped, unlike chartState and queryData.
		if (context.getExporterContext() != null && context.getExporterContext().getExportedReport() != null) {
			JasperPrint report = context.getExporterContext().getExportedReport();
			if (report.getLocaleCode() != null) {
				script.append(", \"reportLocale\": \"");
				script.append(JRStringUtil.escapeJSONString(report.getLocaleCode()));
				script.append("\"");
			}
			if (report.getTimeZoneId() != null) {
				script.append(", \"reportTimezone\": \"");
				script.append(JRStringUtil.escapeJSONString(report.getTimeZoneId()));
				script.append("\"");
			}
		}
		
		// Closes the data object and the outer object, giving {"service":
		// "adhocHighchartsSettingService", "data": {... "chartContainerId": "Highc_opts"}}.
		script.append("}}");

		context.appendScript(script.toString());
		
		//add resources
		for (String scriptResourceKey : getScriptResources().keySet()) {
			context.addScriptResource(scriptResourceKey);
		}
		
		// After the resources are added, the options are marked as created, so this descriptor
		// stands in for the chart options.
		context.addScriptResource(SCRIPT_RESOURCE_KEY);

		//mark options as created
		context.markHighchartsOptionsCreated();
		
	}
	
	/**
	 * Returns the property cast to type. Throws JRRuntimeException naming the property when it is
	 * missing or of another class.
	 */
	protected <T> T getTypedParameter(Map<String, Object> chartProperties,
			String name, Class<T> type) {
		Object parameter = chartProperties.get(name);
		if (parameter == null) {
			throw new JRRuntimeException("Parameter " + name + " not found in chart settings");
		} else if (!type.isInstance(parameter)) {
			throw new JRRuntimeException("Parameter " + name + " has value of unsupported type " + parameter.getClass().getName());
		}
		// The isInstance check above guarantees this cast succeeds.
		@SuppressWarnings("unchecked")
		T typedParameter = (T) parameter;
		return typedParameter;
	}


	public Map<String, ScriptResource> getScriptResources() {
		return scriptResources;
	}

	public void setScriptResources(Map<String, ScriptResource> scriptResources) {
		this.scriptResources = scriptResources;
	}

	/**
	 * Uses the locale the fill interceptor stored and looks up each code with no arguments. An
	 * empty key map gives "{}".
	 */
	protected String getI18nMessages(PrintChartSetting chartSetting) {
		Locale locale = (Locale) chartSetting.getPropertyValues().get(JRParameter.REPORT_LOCALE);
		JSONObject messages = new JSONObject();
		try {
			for (Entry<String, String> mKeyEntry : includeMessageKeysAs.entrySet()) {
				messages.put(mKeyEntry.getKey(), messageSource.getMessage(mKeyEntry.getValue(), null, locale));
			}
		} catch (JSONException e) {
			// Shouldn't happen
		}
		return messages.toString();
	}

	/**
	 * True for exactly five types: pie, gauge, multi-level gauge, arc gauge and time-series heat
	 * map.
	 */
	protected boolean recreateOptionsOnResize(ChartType chartType) {
		return (chartType == ChartType.PIE ||
				chartType == ChartType.GAUGE ||
				chartType == ChartType.MULTI_LEVEL_GAUGE ||
				chartType == ChartType.ARC_GAUGE ||
				chartType == ChartType.HEAT_MAP_TIME_SERIES);
	}

	public void setMessageSource(MessageSource messageSource) {
		this.messageSource = messageSource;
	}
	
	public void setIncludeMessageKeysAs(Map<String, String> includeMessageKeysAs) {
		this.includeMessageKeysAs = includeMessageKeysAs;
	}
}
