/*
 * Builds the filter panel's JSON from an untyped map: the existing filter list is turned into one
 * object per filter, and the complex-expression and pod settings are copied as they are. Each
 * filter's possible values are escaped two ways: XML escaping for the map entries, and
 * JsonConverterUtils escaping for key, value and option lists.
 */
package com.brirenex.ji.adhoc.converter;

import com.brirenex.ji.adhoc.DynamicFilterObject;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringEscapeUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AdhocFilterPanelConverter implements JsonConverter<Map<String, Object>> {
    @Override
    public JSONObject toJson(Map<String, Object> model, String action) throws JSONException {
        JSONObject json = new JSONObject();

        // This unchecked cast trusts the map to hold a List of DynamicFilterObject under
        // "existingFilters". The list must be present, because size() is called on it.
        List<DynamicFilterObject> existingFilters = (List<DynamicFilterObject>) model.get(
                "existingFilters");
        // The filters and their count are written from the same list, so the two always agree.
        json.put("existingFilters", convertExistingFilters(existingFilters));
        json.put("numberOfExistingFilters", existingFilters.size());

        // The remaining keys are copied from the map without conversion; a missing key is omitted
        // by put.
        json.put("simpleFiltersCriteriaJSON",
                model.get("simpleFiltersCriteriaJSON"));
        json.put("complexExpression",
                model.get("complexExpression"));
        json.put("isComplexFilterPodShown",
                model.get("isComplexFilterPodShown"));
        json.put("isComplexFilterPodMinimized",
                model.get("isComplexFilterPodMinimized"));
        json.put("undoModeNames",
                model.get("undoModeNames"));
        json.put("viewType",
                model.get("viewType"));
        return json;
    }

    /**
     * Emits one JSON object per filter, in list order, with every field read through the filter's
     * getters.
     */
    private JSONArray convertExistingFilters(List<DynamicFilterObject> existingFilters) throws JSONException {
        JSONArray array = new JSONArray();

        for (DynamicFilterObject filter : existingFilters) {
            JSONObject filterJson = new JSONObject();
            filterJson.put("filterPodMinimized", filter.isFilterPodMinimized());
            filterJson.put("editable", filter.isEditable());
            filterJson.put("operatorName", filter.getOperatorName());
            filterJson.put("filterDataType", filter.getFilterDataType());
            filterJson.put("filterLabel", filter.getFilterLabel());
            filterJson.put("filterLetter", filter.getFilterLetter());
            filterJson.put("filterId", filter.getFilterId());
            filterJson.put("used", filter.isUsed());
            // The value map goes out as an object whose keys and values are XML-escaped.
            filterJson.put("possibleValueMap",
                    convertPossibleValueMap(filter.getPossibleValueMap()));
            // A null value map gives an empty key list. Otherwise the keys are escaped through
            // JsonConverterUtils, which is a different escaping from the XML escaping applied in
            // the value-map object.
            filterJson.put("possibleValueMapKeys",
                    filter.getPossibleValueMap() == null ? Collections.emptyList() :
                            JsonConverterUtils.toEscapedStringValues(
                                    filter.getPossibleValueMap().keySet()));
            // The current filter value and the full option list use the same JsonConverterUtils
            // escaping.
            filterJson.put("filterValue",
                    JsonConverterUtils.toEscapedStringValues(filter.getFilterValue()));
            filterJson.put("possibleValues",
                    JsonConverterUtils.toEscapedStringValues(filter.getPossibleValues()));
            filterJson.put("filterDisplayLabel", filter.getFilterDisplayLabel());
            filterJson.put("source", filter.getSource());
            filterJson.put("variableNames", filter.getVariableNames());
            filterJson.put("expressionAsString", filter.getExpressionAsString());
            array.put(filterJson);
        }
        return array;
    }

    /**
     * A null map yields an empty JSONObject rather than null.
     */
    private JSONObject convertPossibleValueMap(Map<String, String> possibleValueMap) throws JSONException {
        JSONObject json = new JSONObject();
        if (possibleValueMap != null) {
            for (Map.Entry<String, String> entry : possibleValueMap.entrySet()) {
                // For example, "a&b" becomes "a&amp;b".
                String key = StringEscapeUtils.escapeXml(entry.getKey());
                // escapeXml returns null for a null value, and put with null drops that key, so
                // entries with null values are left out.
                String value = StringEscapeUtils.escapeXml(entry.getValue());
                // Each entry is stored under its escaped key, so the client must look up "a&amp;b"
                // rather than "a&b".
                json.put(key, value);
            }
        }
        return json;
    }
}
