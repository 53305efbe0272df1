/*
 * Streams a QueryData model as one JSON object with the fields metadata, treeNodes and data, in
 * that order. Metadata and tree nodes are serialized by the mapper from JsonConverterUtils. The
 * two-dimensional data grid is written by hand, one row array at a time, and each cell is written
 * according to its concrete Data type.
 */
package com.brirenex.ji.adhoc.converter;

import com.fasterxml.jackson.core.JsonGenerator;
import com.brirenex.ji.adhoc.view.IntelligentChartViewModel;
import com.brirenex.ji.adhoc.view.IntelligentChartViewModel.QueryData;

import java.io.IOException;

public class AdhocQueryDataToJsonStreamingConverter implements StreamingJsonConverter<QueryData> {
    @Override
    public void write(JsonGenerator writer, QueryData model, String action) throws IOException {
        // The action argument is ignored, so the output depends only on the model.
        toQueryData(writer, model);
    }

    protected void toQueryData(JsonGenerator writer, QueryData queryData) throws IOException {
        writer.writeStartObject();

        writer.writeFieldName("metadata");
        // The mapper writes into the same generator, so the value follows the field name just
        // written.
        JsonConverterUtils.getMapper().writeValue(writer, queryData.getMetadata());

        writer.writeFieldName("treeNodes");
        JsonConverterUtils.getMapper().writeValue(writer, queryData.getTreeNodes());

        writer.writeFieldName("data");
        toData(writer, queryData.getData());

        writer.writeEndObject();
    }

    private void toData(JsonGenerator writer, IntelligentChartViewModel.Data[][] data) throws IOException {
        writer.writeStartArray();

        // A null grid still produces an empty array "[]" rather than JSON null.
        if (data != null) {
            for (IntelligentChartViewModel.Data[] rows : data) {
                writer.writeStartArray();

                for (IntelligentChartViewModel.Data value : rows) {
                    // Null cells are skipped rather than written as null, so a row [a, null, b]
                    // becomes a two-element JSON array.
                    if (value != null) {
                        toValue(writer, value);
                    }
                }
                writer.writeEndArray();
            }
        }

        writer.writeEndArray();
    }

    private void toValue(JsonGenerator writer, IntelligentChartViewModel.Data data) throws IOException {
        if (data instanceof IntelligentChartViewModel.TimeSeriesData) {
            IntelligentChartViewModel.TimeSeriesData timeSeriesData = (IntelligentChartViewModel.TimeSeriesData) data;
            writer.writeStartObject();

            // Missing values are written as explicit null fields, so every time-series object has
            // both keys.
            if(timeSeriesData.getTimestamp() == null) {
                writer.writeNullField("timestamp");
            } else {
                writer.writeStringField("timestamp", timeSeriesData.getTimestamp());
            }

            if(timeSeriesData.getValue() == null) {
                writer.writeNullField("value");
            } else {
                writer.writeNumberField("value", timeSeriesData.getValue());
            }

            writer.writeEndObject();
        } else if (data instanceof IntelligentChartViewModel.CommonData) {
            // Common data is written as a bare number or null, not wrapped in an object.
            Double value = ((IntelligentChartViewModel.CommonData) data).getValue();
            if (value == null) {
                writer.writeNull();
            } else {
                writer.writeNumber(value);
            }
        } else {
            // Any other Data subtype stops the stream partway, with the enclosing arrays and
            // object left open.
            throw new IllegalStateException("Unknown implementation of IntelligentChartViewModel.Data. Implementation class is " + data.getClass().getName());
        }
    }
}
