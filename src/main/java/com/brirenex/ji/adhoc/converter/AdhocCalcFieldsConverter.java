/*
 * Builds the JSON for calculated-field requests from an untyped map, choosing the key set by
 * action: "setFormulaMap" sends the formula lookup data, and any other action, including null,
 * sends column and undo/redo state.
 */
package com.brirenex.ji.adhoc.converter;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AdhocCalcFieldsConverter implements JsonConverter<Map<String, Object>> {
    @Override
    public JSONObject toJson(Map<String, Object> model, String action) throws JSONException {
        JSONObject json = new JSONObject();
        // The action is compared with the constant's equals, so a null action falls through to the
        // else branch instead of throwing. A key missing from the map reads as null, and put then
        // omits it.
        if ("setFormulaMap".equals(action)) {
            json.put("specialFormulaKeys", model.get("specialFormulaKeys"));
            json.put("specialFormulaValues", model.get("specialFormulaValues"));
            json.put("isNumericInputFirst", model.get("isNumericInputFirst"));
            json.put("formulaCalcType", model.get("formulaCalcType"));
            json.put("formulaKeys", model.get("formulaKeys"));
            json.put("formulaValues", model.get("formulaValues"));
            json.put("fieldNames", model.get("fieldNames"));
        } else {
            // This branch covers every action other than "setFormulaMap", reporting the columns,
            // the undo/redo flags and the name of the new calculated field.
            json.put("allColumns", model.get("allColumns"));
            json.put("canUndo", model.get("canUndo"));
            json.put("canRedo", model.get("canRedo"));
            json.put("newCalcFieldName", model.get("newCalcFieldName"));
        }
        return json;
    }
}
