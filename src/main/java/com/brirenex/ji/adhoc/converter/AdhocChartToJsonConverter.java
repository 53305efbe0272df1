/*
 * Serializes a chart view model by first taking every shared key from the base converter and then
 * adding chart-only keys. These cover placement and size, measures and series, legend layout, and
 * display toggles. None of the chart keys share a name with a base key, so nothing from the base
 * output is overwritten.
 */
package com.brirenex.ji.adhoc.converter;

import com.brirenex.ji.adhoc.ChartViewModel;

import org.json.JSONException;
import org.json.JSONObject;

public class AdhocChartToJsonConverter extends AdhocBaseConverter<ChartViewModel> {
    @Override
    public JSONObject toJson(ChartViewModel model, String action) throws JSONException {
        // The base keys are written first; any key written later under the same name would replace
        // the base value.
        JSONObject json = super.toJson(model, action);

        // Chart position and size come from separate getters for width, height, x and y, plus the
        // margins flag.
        json.put("chartWidth", model.getChartWidth());
        json.put("chartHeight", model.getChartHeight());
        json.put("hasMargins", model.getHasMargins());
        json.put("chartX", model.getChartX());
        json.put("chartY", model.getChartY());
        json.put("filename", model.getFilename());
        json.put("fieldsInUse", model.getFieldsInUse());
        json.put("measureNames", model.getMeasureNames());
        // Measures and items use the model's array getters, not its plain list getters.
        json.put("chartMeasures", model.getChartMeasuresArray());
        json.put("chartItems", model.getChartItemsArray());
        json.put("chartFns", model.getChartFns());
        json.put("summaryFunctions", model.getSummaryFunctions());
        // Function masks go out under the shorter key "masks".
        json.put("masks", model.getFunctionMasks());
        json.put("dataTypes", model.getDataTypes());
        // The legend entries sent here are the client-side items the model exposes.
        json.put("legendItems", model.getClientLegendItems());
        json.put("isNumeric", model.getIsNumericList());

        json.put("type", model.getType());
        json.put("canSave", model.getCanSave());
        json.put("chartTitle", model.getChartTitle());
        json.put("seriesEnabled", model.getSeriesEnabled());
        json.put("hasGroup", model.getHasGroup());
        json.put("group", model.getGroupInfo());
        json.put("hasMeasures", model.getHasMeasures());
        json.put("firstMeasureDisplayName", model.getFirstMeasureDisplayName());
        json.put("numberOfMeasures", model.getNumberOfMeasures());
        // The available width and height are sent alongside the chart's own size, so the client
        // receives both.
        json.put("availableChartWidth", model.getAvailableChartWidth());
        json.put("availableChartHeight", model.getAvailableChartHeight());
        json.put("displayLegend", model.getDisplayLegend());
        json.put("displayXAxisLabel", model.getDisplayXAxisLabel());
        json.put("displayYAxisLabel", model.getDisplayYAxisLabel());
        json.put("vertical", model.isVertical());
        // The legend box is sent as left, top, width and height, followed by the chart padding.
        json.put("legendLeft", model.getLegendLeft());
        json.put("legendTop", model.getLegendTop());
        json.put("legendWidth", model.getLegendWidth());
        json.put("legendHeight", model.getLegendHeight());
        json.put("chartPadding", model.getChartPadding());
        return json;
    }
}
