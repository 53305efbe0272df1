/*
 * Serializes an intelligent chart view model as one JSON object: the shared crosstab fields, then
 * query status, chart state, query data and a redraw flag. Query data is a nested object holding
 * metadata, tree nodes and a data grid written by hand with one inner array per row. Time-series
 * points become objects with timestamp and value fields, while common values become bare numbers
 * or null.
 */
package com.brirenex.ji.adhoc.converter;

import com.fasterxml.jackson.core.JsonGenerator;
import com.brirenex.ji.adhoc.view.IntelligentChartViewModel;

import java.io.IOException;

/**
 * View Model converter for intelligent chart.
 * The common crosstab part is written by {@link AdhocCrosstabBaseToJsonStreamingConverter}.
 */
public class AdhocIntelligentChartToJsonStreamingConverter extends AdhocCrosstabBaseToJsonStreamingConverter<IntelligentChartViewModel> {

	private static final String QUERY_STATUS_FIELD = "queryStatus";

    @Override
    public void write(JsonGenerator writer, IntelligentChartViewModel source, String params) throws IOException {
        writer.writeStartObject();
        super.write(writer, source, params);
	    writer.writeStringField(QUERY_STATUS_FIELD, source.getQueryStatus());

	    writer.writeFieldName("chartState");
	    JsonConverterUtils.getMapper().writeValue(writer, source.getChartState());

	    writer.writeFieldName("queryData");
	    toQueryData(writer, source.getQueryData());

	    writer.writeFieldName("isRedrawRequired");
	    JsonConverterUtils.getMapper().writeValue(writer, source.isRedrawRequired());

	    writer.writeEndObject();
    }

    public void toQueryData(JsonGenerator writer, IntelligentChartViewModel.QueryData queryData) throws IOException {
	    writer.writeStartObject();

	    writer.writeFieldName("metadata");
	    JsonConverterUtils.getMapper().writeValue(writer, queryData.getMetadata());

	    writer.writeFieldName("treeNodes");
	    JsonConverterUtils.getMapper().writeValue(writer, queryData.getTreeNodes());

	    writer.writeFieldName("data");
	    toData(writer, queryData.getData());

	    writer.writeEndObject();
    }

	private void toData(JsonGenerator writer, IntelligentChartViewModel.Data[][] data) throws IOException {
		writer.writeStartArray();
		// A null grid gives an empty array. A null entry inside a row is skipped rather than
		// written as null, so later values shift left and an inner array can be shorter than its
		// row.
		if(data != null) {
			for (IntelligentChartViewModel.Data[] rows : data) {
				writer.writeStartArray();
				for (IntelligentChartViewModel.Data value : rows) {
					if (value != null) {
						toValue(writer, value);
					}
				}
				writer.writeEndArray();
			}
		}
		writer.writeEndArray();
	}

	private void toValue(JsonGenerator writer, IntelligentChartViewModel.Data v) throws IOException {
		if(v instanceof IntelligentChartViewModel.TimeSeriesData){
			IntelligentChartViewModel.TimeSeriesData value = (IntelligentChartViewModel.TimeSeriesData) v;
			writer.writeStartObject();
			if(value.getTimestamp() == null){
				writer.writeNullField("timestamp");
			} else {
				// The timestamp is held as a string and written as a JSON number; text that is not
				// a whole number makes Long.parseLong throw NumberFormatException.
				writer.writeNumberField("timestamp", Long.parseLong(value.getTimestamp()));
			}
			if(value.getValue() == null){
				writer.writeNullField("value");
			} else {
				writer.writeNumberField("value", value.getValue().doubleValue());
			}
			writer.writeEndObject();
		} else if(v instanceof IntelligentChartViewModel.CommonData){
			// A common value is written bare rather than as an object, and a null value becomes
			// JSON null.
			Double value = ((IntelligentChartViewModel.CommonData)v).getValue();
			if(value == null){
				writer.writeNull();
			} else {
				writer.writeNumber(value);
			}
		} else {
			// Any other Data type stops the write with an IllegalStateException that names its
			// class.
			throw new IllegalStateException("Unknown implementation of IntelligentChartViewModel.Data. Implementation class is " + v.getClass().getName());
		}
	}
}
