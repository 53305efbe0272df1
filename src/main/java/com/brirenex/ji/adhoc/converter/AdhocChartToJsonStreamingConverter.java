/*
 * Serializes a chart view model as one JSON object for the client: chart and legend size and
 * position, display flags, and lists such as measures, chart items, summary functions, masks and
 * data types. Scalar values go through the generator's typed field writers. Each list or nested
 * structure is handed to the shared mapper, which writes it in place right after its field name.
 * The shared base fields come first, inside the same object.
 */
package com.brirenex.ji.adhoc.converter;

import com.fasterxml.jackson.core.JsonGenerator;
import com.brirenex.ji.adhoc.ChartViewModel;

import java.io.IOException;

public class AdhocChartToJsonStreamingConverter extends AdhocStreamingBaseConverter<ChartViewModel> {

    //write the json
    @Override
	public void write(JsonGenerator writer, ChartViewModel source, String params) throws IOException {
    	// The object is opened here rather than in the superclass, so whatever the superclass
    	// writes lands inside it, ahead of the chart-specific fields.
    	writer.writeStartObject();
    	super.write(writer, source, params);
    	
    	writer.writeNumberField("chartWidth", source.getChartWidth());
    	writer.writeNumberField("chartHeight", source.getChartHeight());
    	writer.writeBooleanField("hasMargins", source.getHasMargins());
    	writer.writeNumberField("chartX", source.getChartX());
    	writer.writeNumberField("chartY", source.getChartY());
    	writer.writeStringField("filename",source.getFilename());
    	
    	writer.writeFieldName("measureNames");
    	// Each field name must be followed by exactly one value; the mapper writes the whole list
    	// as that value, which keeps the name/value pairs balanced.
    	JsonConverterUtils.getMapper().writeValue(writer,source.getMeasureNames());
    	
    	writer.writeFieldName("chartMeasures");
    	JsonConverterUtils.getMapper().writeValue(writer,source.getChartMeasuresArray());
    	
    	writer.writeFieldName("chartItems");
    	JsonConverterUtils.getMapper().writeValue(writer,source.getChartItemsArray());
    	
    	writer.writeFieldName("chartFns");
    	JsonConverterUtils.getMapper().writeValue(writer,source.getChartFns());
    	
    	writer.writeFieldName("summaryFunctions");
    	JsonConverterUtils.getMapper().writeValue(writer,source.getSummaryFunctions());
    	
    	writer.writeFieldName("masks");
    	// Here the JSON keys differ from the getter names: "masks" takes the function masks,
    	// "legendItems" takes the client legend items and "isNumeric" takes the numeric flag list.
    	JsonConverterUtils.getMapper().writeValue(writer,source.getFunctionMasks());
    	
    	writer.writeFieldName("dataTypes");
    	JsonConverterUtils.getMapper().writeValue(writer,source.getDataTypes());
    	
    	writer.writeFieldName("legendItems");
    	JsonConverterUtils.getMapper().writeValue(writer,source.getClientLegendItems());
    	
    	writer.writeFieldName("isNumeric");
    	JsonConverterUtils.getMapper().writeValue(writer,source.getIsNumericList());
    	
    	writer.writeStringField("type",source.getType());
    	
    	writer.writeBooleanField("canSave",source.getCanSave());
    	
    	writer.writeStringField("chartTitle",source.getChartTitle());
    	
    	writer.writeBooleanField("seriesEnabled",source.getSeriesEnabled());
    	
    	writer.writeBooleanField("hasGroup",source.getHasGroup());
    	
    	writer.writeFieldName("group");
    	JsonConverterUtils.getMapper().writeValue(writer,source.getGroupInfo());
    	
    	writer.writeBooleanField("hasMeasures",source.getHasMeasures());
    	
    	writer.writeBooleanField("hasNoData",source.getHasNoData());
    	
    	writer.writeStringField("firstMeasureDisplayName",source.getFirstMeasureDisplayName());
    	
    	writer.writeNumberField("numberOfMeasures",source.getNumberOfMeasures());
    	
    	writer.writeNumberField("availableChartWidth",source.getAvailableChartWidth());
    	
    	writer.writeNumberField("availableChartHeight",source.getAvailableChartHeight());
    	
    	writer.writeBooleanField("displayLegend",source.getDisplayLegend());
    	
    	writer.writeBooleanField("displayXAxisLabel",source.getDisplayXAxisLabel());
    	
    	writer.writeBooleanField("displayYAxisLabel",source.getDisplayYAxisLabel());
    	
    	writer.writeBooleanField("vertical",source.isVertical());
    	
    	writer.writeNumberField("legendLeft",source.getLegendLeft());
    	
    	writer.writeNumberField("legendTop",source.getLegendTop());
    	
    	writer.writeNumberField("legendWidth",source.getLegendWidth());
    	
    	writer.writeNumberField("legendHeight",source.getLegendHeight());
    	
    	writer.writeNumberField("chartPadding",source.getChartPadding());
        // Closes the object opened at the start, so every chart field has to be written above this
        // line.
        writer.writeEndObject();
    }


}
