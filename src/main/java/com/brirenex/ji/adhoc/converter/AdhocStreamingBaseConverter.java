/*
 * Streams the shared ad hoc view state of a DataLayoutViewModel as name/value pairs into a JSON
 * object that the caller has already opened. It leaves that object open so a subclass can add its
 * own fields before closing it. Scalars go through the generator's typed field writers. Lists,
 * maps and beans go to the thread-local ObjectMapper from JsonConverterUtils, which writes them
 * into the same generator at its current position.
 */
package com.brirenex.ji.adhoc.converter;

import com.fasterxml.jackson.core.JsonGenerator;
import com.brirenex.ji.adhoc.view.DataLayoutViewModel;

import java.io.IOException;

public abstract class AdhocStreamingBaseConverter <T extends DataLayoutViewModel> implements StreamingJsonConverter<T> {

    @Override
    public void write(JsonGenerator writer, T model, String reportUri) throws IOException {
        // "mode" and "inDesignView" both carry the same getIsDesignView value.
        writer.writeBooleanField("mode", model.getIsDesignView());
        writer.writeBooleanField("inDesignView", model.getIsDesignView());
        writer.writeBooleanField("isEmbeddedDesigner", model.isEmbeddedDesigner());
        writer.writeStringField("viewType", model.getViewType());
        writer.writeBooleanField("hitMaxRows", model.isHitMaxRows());
        writer.writeNumberField("fullRowsCount", model.getFullRowsCount());
        writer.writeNumberField("maxDataRowsCount", model.getMaxDataRowsCount());
        writer.writeStringField("query", model.getQuery());
        // Each writeFieldName must be followed by exactly one value write. Here the mapper's
        // writeValue supplies that value, so the pair must stay together and in this order.
        writer.writeFieldName("allColumns");
        JsonConverterUtils.getMapper().writeValue(writer,model.getAvailableFields());
        writer.writeStringField("dataSize", model.getDataSize());
        writer.writeBooleanField("isShowingFullData", model.isShowingFullData());
        writer.writeBooleanField("isShowingSampleData", model.isShowingSampleDataData());
        writer.writeBooleanField("isShowingNoData", model.isShowingNoData());
        writer.writeStringField("launchType", model.getLaunchType());
        writer.writeFieldName("fieldsInUse");
        JsonConverterUtils.getMapper().writeValue(writer,model.getFieldsInUse());
        writer.writeFieldName("existingFilters");
        JsonConverterUtils.getMapper().writeValue(writer,model.getExistingFilters());
        writer.writeFieldName("complexExpression");
        JsonConverterUtils.getMapper().writeValue(writer,model.getComplexExpression());
        writer.writeBooleanField("isComplexFilterPodShown",model.getIsComplexFilterPodShown());
        writer.writeBooleanField("isComplexFilterPodMinimized",model.getIsComplexFilterPodMinimized());
        writer.writeBooleanField("isFiltersDraft", model.isFiltersDraft());
        writer.writeBooleanField("canUndo", model.isCanUndo());
        writer.writeBooleanField("canRedo", model.isCanRedo());
        writer.writeStringField("modeOnUndo", model.getModeOnUndo());
        writer.writeStringField("modeOnRedo", model.getModeOnRedo());
        // The count is taken from the same existingFilters collection serialized above, so the
        // number and the list always agree.
        writer.writeNumberField("numberOfExistingFilters", model.getExistingFilters().size());
        writer.writeFieldName("undoModeNames");
        JsonConverterUtils.getMapper().writeValue(writer,model.getUndoModeNames());
        writer.writeStringField("tempAruName", (String) model.getPropertyMap().get("tempAruName"));
        writer.writeStringField("pageOrientation", model.getPageOrientation());
        writer.writeStringField("paperSize", model.getPaperSize());
        writer.writeBooleanField("titleBarShowing", model.getTitleBarShowing());
        writer.writeStringField("title", model.getTitle());


        String showDisplayManagerStr = (String) model.getPropertyMap().get("showDisplayManager");
        // A missing property defaults to true. A present value gives true only for "true" in any
        // letter case, so "false", "" or "yes" all give false.
        boolean showDisplayManager = (showDisplayManagerStr != null) ? Boolean.valueOf(showDisplayManagerStr) : true;
        writer.writeBooleanField("showDisplayManager", showDisplayManager);
        writer.writeFieldName("actionmodel");
        // writeRawValue copies the action model string verbatim, without quoting or validation, so
        // the string must already be one complete JSON value.
        writer.writeRawValue(model.getClientActionModelDocument());
        writer.writeFieldName("adhocParameters");
        JsonConverterUtils.getMapper().writeValue(writer,model.getAdhocParameters());
        writer.writeBooleanField("isSaveParametersAsDefault", model.isSaveParametersAsDefault());
        writer.writeBooleanField("isWritable", model.getIsWritable());
        writer.writeFieldName("reportGenerators");
        JsonConverterUtils.getMapper().writeValue(writer,model.getReportGenerators());
        writer.writeFieldName("fieldAvailableSummaries");
        JsonConverterUtils.getMapper().writeValue(writer,model.getFieldAvailableSummaries());

    }
}
