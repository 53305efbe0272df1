/*
 * Turns a Highcharts chart setting into a JSON script block for a client-side AdHoc chart service.
 * The block carries the AdHoc chart state, the query data, the mapped AdHoc chart type, the
 * element size and localized messages. perform reads two required string parameters through
 * getTypedParameter and maps the context's chart type name through a static table. It appends the
 * assembled JSON to the chart setting context, registers each injected script resource key
 * followed by its own key, and marks the Highcharts options as created. The script resource map,
 * message source and message key map come in through setters and must be set before perform runs,
 * because perform and getI18nMessages iterate them directly.
 */
package com.brirenex.ji.adhoc.jr;

import com.brirenex.jasperreports.highcharts.charts.ChartType;
import com.brirenex.jasperreports.highcharts.charts.render.ScriptResource;
import com.brirenex.jasperreports.highcharts.charts.services.ChartSettingService;
import com.brirenex.jasperreports.highcharts.charts.settings.ChartSettingContext;
import com.brirenex.jasperreports.highcharts.charts.settings.PrintChartSetting;
import com.brirenex.ji.adhoc.IntelligentChartStateDelegate;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import net.sf.jasperreports.engine.JRGenericPrintElement;
import net.sf.jasperreports.engine.JRRuntimeException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.JSONException;
import org.json.JSONObject;
import org.springframework.context.MessageSource;

public class AdhocHighchartsSettingService implements ChartSettingService {
    private static final Log log = LogFactory.getLog(AdhocHighchartsSettingService.class);

    /**
     * Name under which the bundle hands out this service: getChartSettingService and
     * getFillInterceptor compare the requested name against this value.
     */
    public static final String CHART_SETTINGS_NAME = "_jrs_adhoc";
    /**
     * Key in the setting's property values whose value must be a String of JSON text, because
     * perform writes it into the script without quoting it.
     */
    public static final String PARAMETER_ADHOC_CHART_STATE = "_JRS_ADHOC_CHART_STATE";
    /**
     * Same rule as the chart state key: a JSON text String, inserted verbatim as the value of
     * "queryData".
     */
    public static final String PARAMETER_ADHOC_QUERY_DATA =  "_JRS_ADHOC_QUERY_DATA";
    /**
     * Written as the value of the top-level "service" key of the generated script.
     */
    public static final String NAME = "adhocHighchartsSettingService";
    /**
     * Registered by perform after every injected script resource key, so it is always added last.
     */
    protected static final String SCRIPT_RESOURCE_KEY = "com.brirenex.ji.adhoc.highcharts.setting.service.js";

    /**
     * Maps report chart type names to AdHoc chart types. It is filled once in the static block
     * below and only read afterwards.
     */
    private static final Map<String, IntelligentChartStateDelegate.ChartType> CHART_TYPE_MAPPING;

    // init map
    static {
        CHART_TYPE_MAPPING = new HashMap<String, IntelligentChartStateDelegate.ChartType>();
        CHART_TYPE_MAPPING.put(ChartType.COLUMN_CHART.getName(), IntelligentChartStateDelegate.ChartType.COLUMN);
        CHART_TYPE_MAPPING.put(ChartType.STACKED_COLUMN_CHART.getName(), IntelligentChartStateDelegate.ChartType.STACKED_COLUMN);
        CHART_TYPE_MAPPING.put(ChartType.STACKED_PERCENT_COLUMN_CHART.getName(), IntelligentChartStateDelegate.ChartType.PERCENT_COLUMN);
        CHART_TYPE_MAPPING.put(ChartType.BAR_CHART.getName(), IntelligentChartStateDelegate.ChartType.BAR);
        CHART_TYPE_MAPPING.put(ChartType.STACKED_BAR_CHART.getName(), IntelligentChartStateDelegate.ChartType.STACKED_BAR);
        CHART_TYPE_MAPPING.put(ChartType.STACKED_PERCENT_BAR_CHART.getName(), IntelligentChartStateDelegate.ChartType.PERCENT_BAR);
        CHART_TYPE_MAPPING.put(ChartType.LINE_CHART.getName(), IntelligentChartStateDelegate.ChartType.LINE);
        CHART_TYPE_MAPPING.put(ChartType.AREA_CHART.getName(), IntelligentChartStateDelegate.ChartType.AREA);
        CHART_TYPE_MAPPING.put(ChartType.AREA_SPLINE_CHART.getName(), IntelligentChartStateDelegate.ChartType.SPLINE_AREA);
        CHART_TYPE_MAPPING.put(ChartType.STACKED_AREA_CHART.getName(), IntelligentChartStateDelegate.ChartType.STACKED_AREA);
        CHART_TYPE_MAPPING.put(ChartType.STACKED_PERCENT_AREA_CHART.getName(), IntelligentChartStateDelegate.ChartType.PERCENT_AREA);
        CHART_TYPE_MAPPING.put(ChartType.PIE_CHART.getName(), IntelligentChartStateDelegate.ChartType.PIE);
        CHART_TYPE_MAPPING.put(ChartType.DUAL_LEVEL_PIE.getName(), IntelligentChartStateDelegate.ChartType.DUAL_LEVEL_PIE);
        CHART_TYPE_MAPPING.put(ChartType.SPLINE_CHART.getName(), IntelligentChartStateDelegate.ChartType.SPLINE);
        CHART_TYPE_MAPPING.put(ChartType.TIME_SERIES_LINE_CHART.getName(), IntelligentChartStateDelegate.ChartType.LINE_TIME_SERIES);
        CHART_TYPE_MAPPING.put(ChartType.TIME_SERIES_SPLINE_CHART.getName(), IntelligentChartStateDelegate.ChartType.SPLINE_TIME_SERIES);
        CHART_TYPE_MAPPING.put(ChartType.TIME_SERIES_AREA_CHART.getName(), IntelligentChartStateDelegate.ChartType.AREA_TIME_SERIES);
        CHART_TYPE_MAPPING.put(ChartType.TIME_SERIES_AREA_SPLINE_CHART.getName(), IntelligentChartStateDelegate.ChartType.SPLINE_AREA_TIME_SERIES);
        CHART_TYPE_MAPPING.put(ChartType.COLUMN_LINE.getName(), IntelligentChartStateDelegate.ChartType.COLUMN_LINE);
        CHART_TYPE_MAPPING.put(ChartType.COLUMN_SPLINE.getName(), IntelligentChartStateDelegate.ChartType.COLUMN_SPLINE);
        CHART_TYPE_MAPPING.put(ChartType.STACKED_COLUMN_LINE.getName(), IntelligentChartStateDelegate.ChartType.STACKED_COLUMN_LINE);
        CHART_TYPE_MAPPING.put(ChartType.STACKED_COLUMN_SPLINE.getName(), IntelligentChartStateDelegate.ChartType.STACKED_COLUMN_SPLINE);
        CHART_TYPE_MAPPING.put(ChartType.MULTI_AXIS_LINE.getName(), IntelligentChartStateDelegate.ChartType.MULTI_AXIS_LINE);
        CHART_TYPE_MAPPING.put(ChartType.MULTI_AXIS_SPLINE.getName(), IntelligentChartStateDelegate.ChartType.MULTI_AXIS_SPLINE);
        CHART_TYPE_MAPPING.put(ChartType.MULTI_AXIS_COLUMN.getName(), IntelligentChartStateDelegate.ChartType.MULTI_AXIS_COLUMN);
        CHART_TYPE_MAPPING.put(ChartType.SCATTER.getName(), IntelligentChartStateDelegate.ChartType.SCATTER);
        CHART_TYPE_MAPPING.put(ChartType.BUBBLE.getName(), IntelligentChartStateDelegate.ChartType.BUBBLE);
        CHART_TYPE_MAPPING.put(ChartType.SPIDER_COLUMN.getName(), IntelligentChartStateDelegate.ChartType.SPIDER_COLUMN);
        CHART_TYPE_MAPPING.put(ChartType.SPIDER_LINE.getName(), IntelligentChartStateDelegate.ChartType.SPIDER_LINE);
        CHART_TYPE_MAPPING.put(ChartType.SPIDER_AREA.getName(), IntelligentChartStateDelegate.ChartType.SPIDER_AREA);
        CHART_TYPE_MAPPING.put(ChartType.HEAT_MAP.getName(), IntelligentChartStateDelegate.ChartType.HEAT_MAP);
        CHART_TYPE_MAPPING.put(ChartType.TIME_SERIES_HEAT_MAP.getName(), IntelligentChartStateDelegate.ChartType.HEAT_MAP_TIME_SERIES);
        // These two entries are keyed by literal strings rather than ChartType names, so a context
        // chart type of "speedometer" maps to SPEEDOMETER.
        CHART_TYPE_MAPPING.put("speedometer", IntelligentChartStateDelegate.ChartType.SPEEDOMETER);
        CHART_TYPE_MAPPING.put("arc_gauge", IntelligentChartStateDelegate.ChartType.ARC_GAUGE);
    }

    /**
     * Returns null for any name that is not in the table, including null itself. perform treats a
     * null result as an unsupported type and leaves "chartType" out.
     */
    public static IntelligentChartStateDelegate.ChartType getAdhocChartType(String reportChartType) {
        return CHART_TYPE_MAPPING.get(reportChartType);
    }


    /**
     * Builds the script by plain string concatenation, with no JSON library. Every key except the
     * last one ends with ",\n", so the keys can be added in sequence and closed with "}}".
     */
    public void perform(ChartSettingContext context, PrintChartSetting chartSetting) {

        Map<String, Object> settingProperties = chartSetting.getPropertyValues();
        // Both lookups run before anything is built, so a missing or non-String parameter throws
        // JRRuntimeException and nothing is appended to the context.
        String chartStateJson = getTypedParameter(settingProperties, PARAMETER_ADHOC_CHART_STATE, String.class);
        String queryDataJson = getTypedParameter(settingProperties, PARAMETER_ADHOC_QUERY_DATA, String.class);

        String highchartsOptionsVariableName = context.getHighchartsOptionsVariableName();

        StringBuilder script = new StringBuilder();
        // Example shape: {"service": "adhocHighchartsSettingService", "data": {"chartState":
        // {...}, "queryData": {...}, "chartType": "COLUMN", "extraOptions": {...}, "isViewer":
        // false, "chartContainerId": "Highc_hc1"}}.
        script.append("{\"service\": \"").append(NAME).append("\", \"data\": {\n");
        script.append("\"chartState\": ").append(chartStateJson).append(",\n");
        script.append("\"queryData\": ").append(queryDataJson).append(",\n");

        String chartComponentType = context.getChartType();
        // When the context reports no chart type, the "chartType" key is left out entirely.
        if (chartComponentType != null) {

            IntelligentChartStateDelegate.ChartType adhocChartType = getAdhocChartType(chartComponentType);

            // An unmapped type only logs a warning; the rest of the script is still emitted,
            // without "chartType".
            if (adhocChartType == null) {
                if (log.isWarnEnabled()) {
                    log.warn("Unsupported chart type " + chartComponentType + " for AdHoc");
                }
            } else {
                String adhocChartTypeName = adhocChartType.toString();
                if (log.isDebugEnabled()) {
                    log.debug("setting chart state type to " + adhocChartTypeName);
                }
                script.append("\"chartType\": \"").append(adhocChartTypeName).append("\",\n");
            }
        }

        JRGenericPrintElement element = context.getChartElement();
        // Width and height come from the print element. The messages value is a JSON object string
        // from getI18nMessages, e.g. {"width": 400, "height": 300, "messages" : {}}.
        script.append("\"extraOptions\": ")
            .append("{\"width\": ").append(element.getWidth())
            .append(", \"height\": ").append(element.getHeight())
            .append(", \"messages\" : ").append(getI18nMessages(chartSetting)).append("},\n");

        // Always written as the literal false.
        String isViewer = "false";
        script.append("\"isViewer\": ").append(isViewer).append(",\n");

        // The container id is "Highc_" followed by the options variable name, so variable "hc1"
        // gives "Highc_hc1". No trailing comma follows because this is the last key.
        script.append("\"chartContainerId\": \"Highc_").append(highchartsOptionsVariableName).append("\"");
        script.append("}}");

        context.appendScript(script.toString());

        // Only the keys of the injected map are used here; the bundle turns the map's values into
        // context properties at startup.
        for (String scriptResourceKey : getScriptResources().keySet()) {
            context.addScriptResource(scriptResourceKey);
        }

        context.addScriptResource(SCRIPT_RESOURCE_KEY);

        // Called only after the script and all resource keys have been added to the context.
        context.markHighchartsOptionsCreated();

    }

    /**
     * Throws JRRuntimeException when the name is absent or maps to null, and also when the value
     * is not an instance of type. Because of the isInstance check, the unchecked cast below cannot
     * fail.
     */
    protected <T> T getTypedParameter(Map<String, Object> chartProperties, String name, Class<T> type) {
        Object parameter = chartProperties.get(name);

        if (parameter == null) {
            throw new JRRuntimeException("Parameter " + name + " not found in chart settings");
        }
        if (!type.isInstance(parameter)) {
            throw new JRRuntimeException("Parameter " + name + " has value of unsupported type " + parameter.getClass().getName());
        }

        return (T) parameter;
    }

    /**
     * Maps script resource keys to resources. perform registers the keys, and
     * AdhocHighchartsSettingServiceBundle reads the resource locations to set context properties.
     */
    private Map<String, ScriptResource> scriptResources;


    public Map<String, ScriptResource> getScriptResources() {
        return scriptResources;
    }

    public void setScriptResources(Map<String, ScriptResource> scriptResources) {
        this.scriptResources = scriptResources;
    }


    // i18n messages injection

    private MessageSource messageSource;
    /**
     * Each key is the name used in the output JSON object, and each value is a message code looked
     * up in messageSource. For example, "title" -> "chart.title" yields {"title": "<localized
     * text>"}.
     */
    private Map<String, String> includeMessageKeysAs;

    /**
     * Uses the REPORT_LOCALE property value as the locale and passes it to the MessageSource as
     * is. A JSONException stops the loop and is ignored, so only the entries added before it are
     * returned.
     */
    protected String getI18nMessages(PrintChartSetting chartSetting) {

        Locale locale = (Locale) chartSetting.getPropertyValues().get("REPORT_LOCALE");

        JSONObject messages = new JSONObject();

        try {
            for (Map.Entry<String, String> messageKeyEntry : includeMessageKeysAs.entrySet()) {
                messages.put(
                        messageKeyEntry.getKey(),
                        messageSource.getMessage(messageKeyEntry.getValue(), null, locale)
                );
            }
        } catch (JSONException e){ // ignore
        }


        // Returns "{}" when the message key map is empty.
        return messages.toString();
    }


    public void setMessageSource(MessageSource messageSource) {
        this.messageSource = messageSource;
    }

    public void setIncludeMessageKeysAs(Map<String, String> includeMessageKeysAs) {
        this.includeMessageKeysAs = includeMessageKeysAs;
    }

}
