/*
 * Streams a filter-panel map as one JSON object with fixed fields in a fixed order, using the
 * shared mapper for list values and deriving the filter count from the list.
 */
package com.brirenex.ji.adhoc.converter;

import com.fasterxml.jackson.core.JsonGenerator;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.json.JSONException;

public class AdhocFilterPanelStreamingConverter implements StreamingJsonConverter<Map<String, ?>> {

	@Override
	public void write(JsonGenerator writer, Map<String, ?> obj, String htmlObject) throws IOException, JSONException {		
		
		writer.writeStartObject();
		List<?> existingFilters = (List<?>)obj.get("existingFilters");
		
		writer.writeFieldName("existingFilters");
		JsonConverterUtils.getMapper().writeValue(writer, existingFilters);
		
		// The count comes from the same list written above, so the two always agree; a missing
		// list throws here.
		writer.writeNumberField("numberOfExistingFilters", existingFilters.size());
		
		writer.writeFieldName("simpleFiltersCriteriaJSON");
		// Written raw without escaping, so the value's toString must already be valid JSON text.
		writer.writeRawValue(obj.get("simpleFiltersCriteriaJSON").toString());
		
		writer.writeStringField("complexExpression", (String)obj.get("complexExpression"));
		
		// Each value is unboxed to boolean, so a missing key throws NullPointerException.
		writer.writeBooleanField("isComplexFilterPodShown", (Boolean)obj.get("isComplexFilterPodShown"));
		writer.writeBooleanField("isComplexFilterPodMinimized", (Boolean)obj.get("isComplexFilterPodMinimized"));
		
		writer.writeFieldName("undoModeNames");
		JsonConverterUtils.getMapper().writeValue(writer, obj.get("undoModeNames"));
				
		writer.writeStringField("viewType", (String)obj.get("viewType"));
		
		writer.writeEndObject();		
	}
}
