/*
 * Writes the map behind a calculated-field response as one JSON object and picks the field set by
 * the action string. The action "setFormulaMap" gives the formula key and value lists, the field
 * names and the formula settings. Any other action, including null, gives the column list plus the
 * undo, redo and new-field state.
 */
package com.brirenex.ji.adhoc.converter;

import com.fasterxml.jackson.core.JsonGenerator;

import java.io.IOException;
import java.util.Map;

import org.json.JSONException;

public class AdhocCalcFieldsStreamingConverter implements StreamingJsonConverter<Map<String, ?>> {

    @Override
    public void write(JsonGenerator writer, Map<String, ?> source, String action) throws IOException, JSONException {
        writer.writeStartObject();

        if ("setFormulaMap".equals(action)) {
            writer.writeFieldName("specialFormulaKeys");
            JsonConverterUtils.getMapper().writeValue(writer,(source.get("specialFormulaKeys")));

            writer.writeFieldName("specialFormulaValues");
            JsonConverterUtils.getMapper().writeValue(writer,(source.get("specialFormulaValues")));

            // The map must hold a Boolean here, because the cast is unchecked and another type
            // fails with ClassCastException partway through the object.
            writer.writeBooleanField("isNumericInputFirst",(Boolean)source.get("isNumericInputFirst"));

            writer.writeStringField("formulaCalcType",(String)source.get("formulaCalcType"));

            writer.writeFieldName("formulaKeys");
            JsonConverterUtils.getMapper().writeValue(writer,(source.get("formulaKeys")));

             writer.writeFieldName("formulaValues");
            JsonConverterUtils.getMapper().writeValue(writer,(source.get("formulaValues")));

            writer.writeFieldName("fieldNames");
            JsonConverterUtils.getMapper().writeValue(writer,(source.get("fieldNames")));
        } else {
            writer.writeFieldName("allColumns");
            // allColumns is written verbatim from its toString() text, so that text must already
            // be valid JSON; unlike the lists above, it does not go through the mapper.
            writer.writeRawValue(source.get("allColumns").toString());

            writer.writeBooleanField("canUndo",(Boolean)source.get("canUndo"));

            writer.writeBooleanField("canRedo",(Boolean)source.get("canRedo"));

            writer.writeStringField("newCalcFieldName",(String)source.get("newCalcFieldName"));
        }
        writer.writeEndObject();
    }
}
