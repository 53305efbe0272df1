/*
 * Writes the fields shared by crosstab-based views into a JSON object that the caller has already
 * opened and will close. These are the base fields, a nested crosstab state, measures, the save
 * flag and the column and row levels. Both subclasses here open the object, call this method, add
 * their own fields and then close it.
 */
package com.brirenex.ji.adhoc.converter;

import com.fasterxml.jackson.core.JsonGenerator;
import com.brirenex.ji.adhoc.view.CrosstabBaseViewModel;

import java.io.IOException;

/**
 * Serializes the common part of a crosstab based view model into a {@link JsonGenerator}.
 */
public class AdhocCrosstabBaseToJsonStreamingConverter<T extends CrosstabBaseViewModel> extends AdhocStreamingBaseConverter<T> {


    @Override
    public void write(JsonGenerator writer, T source, String params) throws IOException {
        super.write(writer, source, params);

        writer.writeFieldName("crosstabState");
        toCrosstabState(source,writer);

        writer.writeFieldName("measures");
        JsonConverterUtils.getMapper().writeValue(writer,source.getMeasureMembers());

        writer.writeBooleanField("canSave",source.getCanSave());

        writer.writeFieldName("columnGroups");
        JsonConverterUtils.getMapper().writeValue(writer,source.getColumnLevels());

        writer.writeFieldName("rowGroups");
        JsonConverterUtils.getMapper().writeValue(writer,source.getRowLevels());
        // Flushes buffered output while the enclosing object is still open, so callers can keep
        // adding fields.
        writer.flush();

    }

    /**
     * Builds the crosstabState value as its own nested object holding the row and column
     * dimensions and hideEmptyRows.
     */
    private void toCrosstabState(CrosstabBaseViewModel source, JsonGenerator writer) throws IOException {

        writer.writeStartObject();

        writer.writeFieldName("rowGroups");
        JsonConverterUtils.getMapper().writeValue(writer,source.getRowDimensions());

        writer.writeFieldName("columnGroups");
        JsonConverterUtils.getMapper().writeValue(writer,source.getColumnDimensions());

        writer.writeStringField("hideEmptyRows",source.getHideEmptyRows());

        writer.writeEndObject();
    }



}
