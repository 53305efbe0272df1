/*
 * Produces the complete JSON object for a table view. write opens the object, lets the base
 * converter emit the shared view fields, adds table-level fields, then nests a "table" object
 * built by toTableModel before closing. Collections and beans are serialized by the thread-local
 * mapper from JsonConverterUtils directly into the same generator, so the response is streamed
 * rather than assembled in memory first.
 */
package com.brirenex.ji.adhoc.converter;

import com.fasterxml.jackson.core.JsonGenerator;
import com.brirenex.ji.adhoc.view.TableViewModel;

import java.io.IOException;

public class AdhocTableToJsonStreamingConverter extends AdhocStreamingBaseConverter<TableViewModel>{
    /**
     * These constants are the property names of the produced JSON; changing a value renames that
     * field in the output.
     */
    private final static String JSON_NAME_HAS_NO_DATA = "hasNoData";
    private final static String JSON_NAME_COLUMNS = "columns";
    private final static String JSON_NAME_GROUPS = "groups";
    private final static String JSON_NAME_SORT_FIELDS = "sortFields";
    private final static String JSON_NAME_END_OF_FILE = "endOfFile";
    private final static String JSON_NAME_LAST_CALC_FIELD_ADDED = "lastCalcFieldAdded";
    private final static String JSON_NAME_FOW_SIZE_TO_TRIGGER_SCROLLBAR = "fowSizeToTriggerScrollbar";
    private final static String JSON_NAME_TABLE = "table";
    private final static String JSON_NAME_HAS_COLUMNS = "hasColumns";
    private final static String JSON_NAME_HAS_SUMMARY_ROW = "hasSummaryRow";
    private final static String JSON_NAME_COLUMN_HEADER_ROW = "columnHeaderRow";
    private final static String JSON_NAME_FLATTENED_DATA = "flattenedData";
    private final static String JSON_NAME_LAST_GROUP = "lastGroup";
    private final static String JSON_NAME_SHOW_TABLE_DETAILS = "showTableDetails";
    private final static String JSON_NAME_SHOW_TABLE_TOTALS = "showTableTotals";
    private final static String JSON_NAME_DETAIL_CELL_CLASS = "detailCellClass";
    private final static String JSON_NAME_DETAIL_CELL_ALT_CLASS = "detailCellAltClass";
    private final static String JSON_NAME_SUMMARY_ROW = "summaryRow";

    @Override
    public void write(JsonGenerator writer, TableViewModel model, String reportUri) throws IOException {

        // This class owns the object boundaries, because the base class only writes fields;
        // super.write must run between this start and the matching writeEndObject below.
        writer.writeStartObject();


        // The base fields are written first, so they come before every table-specific field in the
        // output.
        super.write(writer,model,reportUri);
        writer.writeBooleanField(JSON_NAME_HAS_NO_DATA, model.getHasNoData());

        // The column list is written here and again inside the nested table object, so the output
        // carries it twice.
        writer.writeFieldName(JSON_NAME_COLUMNS);
        JsonConverterUtils.getMapper().writeValue(writer,model.getColumns());

        writer.writeFieldName(JSON_NAME_GROUPS);
        JsonConverterUtils.getMapper().writeValue(writer,model.getGroups());

        writer.writeFieldName(JSON_NAME_SORT_FIELDS);
        JsonConverterUtils.getMapper().writeValue(writer, model.getSortFields());


        writer.writeBooleanField(JSON_NAME_END_OF_FILE, model.isAllDataFetched());
        writer.writeStringField(JSON_NAME_LAST_CALC_FIELD_ADDED, model.getLastCalcFieldAddedName());
        // The value comes from getRowSizeToTriggerScrollbar but is emitted under the name
        // fowSizeToTriggerScrollbar.
        writer.writeNumberField(JSON_NAME_FOW_SIZE_TO_TRIGGER_SCROLLBAR, model.getRowSizeToTriggerScrollbar());

        // Only the field name is written here; toTableModel supplies its value by opening a nested
        // object, so these two steps must stay adjacent.
        writer.writeFieldName(JSON_NAME_TABLE);
        toTableModel(model, writer);

        writer.writeEndObject();
    }

    /**
     * Opens and closes its own object, so it must be called right after a field name has been
     * written. Otherwise the generator rejects the value or the JSON is malformed.
     */
    private void toTableModel(TableViewModel model, JsonGenerator writer) throws IOException {
        writer.writeStartObject();

        writer.writeFieldName(JSON_NAME_COLUMNS);
        JsonConverterUtils.getMapper().writeValue(writer,model.getColumns());

        writer.writeBooleanField(JSON_NAME_HAS_COLUMNS, model.getHasColumns());

        writer.writeBooleanField(JSON_NAME_HAS_SUMMARY_ROW, model.getHasSummaryRow());

        writer.writeFieldName(JSON_NAME_COLUMN_HEADER_ROW);
        JsonConverterUtils.getMapper().writeValue(writer,model.getColumnHeaderRow());

        writer.writeFieldName(JSON_NAME_FLATTENED_DATA);
        JsonConverterUtils.getMapper().writeValue(writer,model.getFlattenedData());

        writer.writeFieldName(JSON_NAME_LAST_GROUP);
        JsonConverterUtils.getMapper().writeValue(writer,model.getLastGroup());

        writer.writeBooleanField(JSON_NAME_SHOW_TABLE_DETAILS, model.getShowTableDetails());

        writer.writeBooleanField(JSON_NAME_SHOW_TABLE_TOTALS, model.isShowTableTotals());

        writer.writeStringField(JSON_NAME_DETAIL_CELL_CLASS, model.getDetailCellClass());

        writer.writeStringField(JSON_NAME_DETAIL_CELL_ALT_CLASS, model.getDetailCellAltClass());

        writer.writeFieldName(JSON_NAME_SUMMARY_ROW);
        JsonConverterUtils.getMapper().writeValue(writer,model.getSummaryRow());

        writer.writeEndObject();
    }
}
