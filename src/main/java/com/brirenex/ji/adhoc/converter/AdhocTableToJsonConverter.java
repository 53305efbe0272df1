/*
 * Turns a TableViewModel into the JSONObject sent to the client. toJson starts from the base
 * converter's object, adds view-level flags and arrays, and nests a "table" object built by
 * toTableModel. Columns and groups share the field keys written by toField. Members are written by
 * the toMember overloads, and transformMember picks the overload by runtime type so that child
 * members of any subtype nest to any depth. A conversion error inside a collection callback is
 * logged and leaves a null entry rather than stopping the whole conversion.
 */
package com.brirenex.ji.adhoc.converter;

import com.brirenex.ji.adhoc.TableViewModel;
import com.brirenex.ji.adhoc.ViewModelField;
import com.brirenex.ji.adhoc.ViewModelMember;
import com.brirenex.ji.adhoc.ViewModelTableCellMember;
import com.brirenex.ji.adhoc.ViewModelTableColumn;
import com.brirenex.ji.adhoc.ViewModelTableGroup;
import com.brirenex.ji.adhoc.ViewModelTableGroupMember;
import com.brirenex.ji.adhoc.ViewModelTableRowMember;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.Transformer;
import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AdhocTableToJsonConverter extends AdhocBaseConverter<TableViewModel> {
    /**
     * Used only inside the collection callbacks, where a JSONException cannot be rethrown because
     * Transformer.transform declares no checked exceptions.
     */
    private static final Logger log = Logger.getLogger(AdhocTableToJsonConverter.class);
    
    // "ViewModelTableView"
    private static final String JSON_NAME_HAS_NO_DATA = "hasNoData";
    private static final String JSON_NAME_COLUMNS = "columns";
    private static final String JSON_NAME_GROUPS = "groups";
    private static final String JSON_NAME_SORT_FIELDS = "sortFields";
    private static final String JSON_NAME_SUMMARIZED_FIELDS = "summarizedFields";
    private static final String JSON_NAME_FIELDS_IN_USE = "fieldsInUse";
    private static final String JSON_NAME_END_OF_FILE = "endOfFile";
    private static final String JSON_NAME_LAST_CALC_FIELD_ADDED = "lastCalcFieldAdded";
    /**
     * These key strings are what the client reads, so changing any of them changes the JSON it
     * receives even though the Java getter names stay the same.
     */
    private static final String JSON_NAME_FOW_SIZE_TO_TRIGGER_SCROLLBAR = "fowSizeToTriggerScrollbar";
    private static final String JSON_NAME_TABLE = "table";
    
    // "ViewModelTableModel"
    private static final String JSON_NAME_HAS_COLUMNS = "hasColumns";
    private static final String JSON_NAME_HAS_SUMMARY_ROW = "hasSummaryRow";
    private static final String JSON_NAME_COLUMN_HEADER_ROW = "columnHeaderRow";
    private static final String JSON_NAME_FLATTENED_DATA = "flattenedData";
    private static final String JSON_NAME_LAST_GROUP = "lastGroup";
    private static final String JSON_NAME_SHOW_TABLE_DETAILS = "showTableDetails";
    private static final String JSON_NAME_DETAIL_CELL_CLASS = "detailCellClass";
    private static final String JSON_NAME_DETAIL_CELL_ALT_CLASS = "detailCellAltClass";
    private static final String JSON_NAME_SUMMARY_ROW = "summaryRow";
    
    // "ViewModelTableColumn"
    private static final String JSON_NAME_FUNCTION = "function";
    private static final String JSON_NAME_WIDTH = "width";
    private static final String JSON_NAME_SUMMARY_FUNCTION = "summaryFunction";
    /**
     * Also reused for table cell members in toMember(ViewModelTableCellMember), so columns and
     * cells expose the spacer flag under the same key.
     */
    private static final String JSON_NAME_IS_SPACER = "isSpacer";
    
    // "ViewModelFormulaInfo"
    private static final String JSON_NAME_FORMULA_ID = "formulaId";
    private static final String JSON_NAME_ARGS = "args";

    // "ViewModelField"
    private static final String JSON_NAME_NAME = "name";
    private static final String JSON_NAME_DEFAULT_DISPLAY_NAME = "defaultDisplayName";
    private static final String JSON_NAME_CURRENT_DISPLAY_NAME = "currentDisplayName";
    private static final String JSON_NAME_TYPE = "type";
    private static final String JSON_NAME_MASK = "mask";
    private static final String JSON_NAME_HAS_FORMULA_INFO = "hasFormulaInfo";
    private static final String JSON_NAME_FORMULA_INFO = "formulaInfo";
    private static final String JSON_NAME_NUMERIC_TYPE = "numericType";
    /**
     * Shared by fields and table cell members, so both carry the numeric flag under one key.
     */
    private static final String JSON_NAME_IS_NUMERIC = "isNumeric";
    private static final String JSON_NAME_LEVEL = "level";

    // "ViewModelMember"
    private static final String JSON_NAME_IS_GROUP_MEMBER = "isGroupMember";
    private static final String JSON_NAME_IS_ROW = "isRow";
    private static final String JSON_NAME_MEMBERS = "members";
    
    // "ViewModelTableRowMember"
    private static final String JSON_NAME_IS_FIRST_MEMBER = "isFirstMember";
    private static final String JSON_NAME_INDEX = "index";
    
    // "ViewModelTableCellMember"
    private static final String JSON_NAME_HEADER_CLASS = "headerClass";
    private static final String JSON_NAME_SUMMARY_CLASS = "summaryClass";
    private static final String JSON_NAME_ID_FOR_HEADER_CELL = "idForHeaderCell";
    private static final String JSON_NAME_ID_FOR_DETAIL_CELL = "idForDetailCell";
    private static final String JSON_NAME_ID_FOR_GROUP_FOOTER = "idForGroupFooter";
    private static final String JSON_NAME_ID_FOR_SUMMARY_CELL = "idForSummaryCell";
    private static final String JSON_NAME_FORMATTED_CONTENT = "formattedContent";
    private static final String JSON_NAME_IS_EMPTY = "isEmpty";
    
    // "ViewModelTableGroupMember"
    private static final String JSON_NAME_ID = "id";
    private static final String JSON_NAME_CELL_CLASS = "cellClass";
    private static final String JSON_NAME_NEUTRAL_CELL_CLASS = "neutralCellClass";
    private static final String JSON_NAME_ROW_CLASS = "rowClass";
    private static final String JSON_NAME_GROUP_SUMMARY_ROW = "groupSummaryRow";
    private static final String JSON_NAME_FORMATTED_VALUE = "formattedValue";
    private static final String JSON_NAME_GROUP = "group";
    private static final String JSON_NAME_IS_FOOTER = "isFooter";
    private static final String JSON_NAME_IS_DRAGGABLE = "isDraggable";
    
    // Err messages
    private static final String ERR_MSG_CANNOT_CONVERT_COLUMN_TO_JSON = "Cannot convert column to JSON";
    private static final String ERR_MSG_CANNOT_CONVERT_MEMBER_TO_JSON = "Cannot convert member to JSON";
    
    @Override
    public JSONObject toJson(TableViewModel model, String action) throws JSONException {
        // Base keys go in first; JSONObject.put replaces an existing value, so any key below that
        // the base also wrote ends up with the value set here.
        JSONObject json = super.toJson(model, action);

        json.put(JSON_NAME_HAS_NO_DATA, model.getHasNoData());
        // The getter's value is wrapped by the JSONArray constructor; if that constructor rejects
        // it, the JSONException propagates out of toJson to the caller.
        json.put(JSON_NAME_COLUMNS, new JSONArray(model.getColumnsJSON()));
        json.put(JSON_NAME_GROUPS, new JSONArray(model.getGroupsJSON()));
        json.put(JSON_NAME_SORT_FIELDS, new JSONArray(model.getSortFieldsJSON()));
        json.put(JSON_NAME_SUMMARIZED_FIELDS, new JSONArray(model.getSummarizedColumnsJSON()));
        json.put(JSON_NAME_FIELDS_IN_USE, model.getFieldsInUse());
        // The key endOfFile carries isAllDataFetched, so true means no further rows remain to
        // fetch.
        json.put(JSON_NAME_END_OF_FILE, model.isAllDataFetched());
        json.put(JSON_NAME_LAST_CALC_FIELD_ADDED, model.getLastCalcFieldAddedName());
        json.put(JSON_NAME_FOW_SIZE_TO_TRIGGER_SCROLLBAR, model.getRowSizeToTriggerScrollbar());
        // The nested table object is built only after the flat view keys, and any exception from
        // it aborts the whole conversion.
        json.put(JSON_NAME_TABLE, toTableModel(model));

        return json;
    }

    private JSONObject toTableModel(TableViewModel model)
            throws JSONException {
        JSONObject table = new JSONObject();
        
        // CollectionUtils.collect returns a new list in the source's iteration order, and put
        // stores it as a JSON array; a column that fails conversion becomes a null element, so
        // positions still match model.getColumns().
        table.put(JSON_NAME_COLUMNS, CollectionUtils.collect(model.getColumns(), new Transformer() {
            
            @Override
            public Object transform(Object column) {
                // The try/catch is required because the anonymous Transformer cannot declare
                // JSONException.
                try {
                    return toTableColumn((ViewModelTableColumn) column);
                } catch (JSONException e) {
                    log.error(ERR_MSG_CANNOT_CONVERT_COLUMN_TO_JSON, e);
                    return null;
                }
            }
            
        }));
        table.put(JSON_NAME_HAS_COLUMNS, model.getHasColumns());
        table.put(JSON_NAME_HAS_SUMMARY_ROW, model.getHasSummaryRow());
        // Which toMember overload runs here is fixed at compile time by the getter's declared
        // return type, unlike transformMember, which dispatches on the runtime class.
        table.put(JSON_NAME_COLUMN_HEADER_ROW, toMember(model.getColumnHeaderRow()));
        
        // Each flattened row, cell or group entry goes through transformMember, the same dispatch
        // used for nested child members.
        table.put(JSON_NAME_FLATTENED_DATA, CollectionUtils.collect(model.getFlattenedData(), new Transformer() {

                    @Override
                    public Object transform(Object member) {
                        return transformMember(member);
                    }
                    
                }));
        
        // toTableGroup returns null when there is no last group, and org.json's put removes the
        // key for a null value, so lastGroup is then absent rather than null.
        table.put(JSON_NAME_LAST_GROUP, toTableGroup(model.getLastGroup()));
        table.put(JSON_NAME_SHOW_TABLE_DETAILS, model.getShowTableDetails());
        table.put(JSON_NAME_DETAIL_CELL_CLASS, model.getDetailCellClass());
        table.put(JSON_NAME_DETAIL_CELL_ALT_CLASS, model.getDetailCellAltClass());
        table.put(JSON_NAME_SUMMARY_ROW, toMember(model.getSummaryRow()));
        
        return table;
    }

    /**
     * Starts from the shared field keys and adds the column-only keys, so a column object has the
     * nine field keys plus function, width, summaryFunction and isSpacer.
     */
    private JSONObject toTableColumn(ViewModelTableColumn column)
            throws JSONException {
        JSONObject json = toField(column);
        json.put(JSON_NAME_FUNCTION, column.getFunction());
        json.put(JSON_NAME_WIDTH, column.getWidth());
        json.put(JSON_NAME_SUMMARY_FUNCTION, column.getSummaryFunction());
        json.put(JSON_NAME_IS_SPACER, column.getIsSpacer());
        return json;
    }
    
    private JSONObject toFormulaInfo(ViewModelField.ViewModelFieldFormulaInfo formulaInfo)
            throws JSONException {
        // A null result makes put drop the formulaInfo key, while hasFormulaInfo is still written
        // from field.hasFormulaInfo().
        if (formulaInfo == null) {
            return null;
        }
        JSONObject json = new JSONObject();
        json.put(JSON_NAME_FORMULA_ID, formulaInfo.getFormulaId());
        json.put(JSON_NAME_ARGS, formulaInfo.getArgs());
        return json;
    }
    
    private JSONObject toTableGroup(ViewModelTableGroup group) throws JSONException {
        if (group == null) {
            return null;
        }
        JSONObject json = toField(group);
        json.put(JSON_NAME_LEVEL, group.getLevel());
        return json;
    }
    
    /**
     * Common to columns and groups; it always writes the same nine keys, and formulaInfo is
     * dropped when toFormulaInfo returns null.
     */
    private JSONObject toField(ViewModelField field) throws JSONException {
        JSONObject json = new JSONObject();
        json.put(JSON_NAME_NAME, field.getName());
        json.put(JSON_NAME_DEFAULT_DISPLAY_NAME, field.getDefaultDisplayName());
        json.put(JSON_NAME_CURRENT_DISPLAY_NAME, field.getCurrentDisplayName());
        json.put(JSON_NAME_TYPE, field.getType());
        json.put(JSON_NAME_MASK, field.getMask());
        json.put(JSON_NAME_HAS_FORMULA_INFO, field.hasFormulaInfo());
        json.put(JSON_NAME_FORMULA_INFO, toFormulaInfo(field.getFormulaInfo()));
        json.put(JSON_NAME_NUMERIC_TYPE, field.getNumericType());
        json.put(JSON_NAME_IS_NUMERIC, field.getIsNumeric());
        return json;
    }

    /**
     * Base serialization for every member type. Children are passed back through transformMember,
     * so a tree is written depth-first, with each child's JSON nested under its parent's members
     * key.
     */
    private JSONObject toMember(ViewModelMember member)
            throws JSONException {
        if (member == null) {
            return null;
        }
        JSONObject json = new JSONObject();
        json.put(JSON_NAME_IS_GROUP_MEMBER, member.getIsGroupMember());
        json.put(JSON_NAME_IS_ROW, member.getIsRow());
        // The callback parameter shadows the outer member; it is the child element being
        // converted, not the parent.
        json.put(JSON_NAME_MEMBERS, CollectionUtils.collect(member.getChildMembers(), new Transformer() {

            @Override
            public Object transform(Object member) {
                return transformMember(member);
            }
            
        }));
        return json;
    }
    
    /**
     * The cast selects the base overload; without it, overload resolution would pick this same
     * method and recurse endlessly. The group overload adds its keys on top in the same way.
     */
    private JSONObject toMember(ViewModelTableRowMember member) throws JSONException {
        if (member == null) {
            return null;
        }
        JSONObject json = toMember((ViewModelMember) member);
        json.put(JSON_NAME_IS_FIRST_MEMBER, member.getIsFirstMember());
        json.put(JSON_NAME_INDEX, member.getIndex());
        return json;
    }
    
    private JSONObject toMember(ViewModelTableCellMember member) throws JSONException {
        if (member == null) {
            return null;
        }
        JSONObject json = toMember((ViewModelMember) member);
        json.put(JSON_NAME_HEADER_CLASS, member.getHeaderClass());
        json.put(JSON_NAME_SUMMARY_CLASS, member.getSummaryClass());
        json.put(JSON_NAME_ID_FOR_HEADER_CELL, member.getIdForHeaderCell());
        json.put(JSON_NAME_ID_FOR_DETAIL_CELL, member.getIdForDetailCell());
        json.put(JSON_NAME_ID_FOR_GROUP_FOOTER, member.getIdForGroupFooter());
        json.put(JSON_NAME_ID_FOR_SUMMARY_CELL, member.getIdForSummaryCell());
        json.put(JSON_NAME_IS_NUMERIC, member.getIsNumeric());
        // Within this class only the cell's formatted content is passed through escapeValue; the
        // group member's formattedValue is stored as is.
        json.put(JSON_NAME_FORMATTED_CONTENT, JsonConverterUtils.escapeValue(member.getFormattedContent(), true));
        json.put(JSON_NAME_IS_EMPTY, member.getIsEmpty());
        json.put(JSON_NAME_IS_SPACER, member.getIsSpacer());
        return json;
    }
    
    private JSONObject toMember(ViewModelTableGroupMember member) throws JSONException {
        if (member == null) {
            return null;
        }
        JSONObject json = toMember((ViewModelMember) member);
        // Overwrites the value the base overload already stored under this key, so the key holds
        // what this call returns.
        json.put(JSON_NAME_IS_GROUP_MEMBER, member.getIsGroupMember());
        json.put(JSON_NAME_ID, member.getId());
        json.put(JSON_NAME_CELL_CLASS, member.getCellClass());
        json.put(JSON_NAME_NEUTRAL_CELL_CLASS, member.getNeutralCellClass());
        json.put(JSON_NAME_ROW_CLASS, member.getRowClass());
        // The group summary row uses whichever toMember overload matches the getter's declared
        // type, and a null row drops the key.
        json.put(JSON_NAME_GROUP_SUMMARY_ROW, toMember(member.getGroupSummaryRow()));
        json.put(JSON_NAME_FORMATTED_VALUE, member.getFormattedValue());
        // A null group drops the key; otherwise the group contributes the field keys plus its
        // level.
        json.put(JSON_NAME_GROUP, toTableGroup(member.getGroup()));
        json.put(JSON_NAME_IS_FOOTER, member.getIsFooter());
        json.put(JSON_NAME_IS_DRAGGABLE, member.isDraggable());
        return json;
    }
    
    /**
     * The row, cell and group subtypes are checked first, and the first match wins; any other
     * ViewModelMember uses the base overload. An element that is not a ViewModelMember fails the
     * cast with a ClassCastException, which the catch below does not handle.
     */
    private JSONObject transformMember(Object member) {
        try {
            if (member instanceof ViewModelTableRowMember) {
                return toMember((ViewModelTableRowMember) member);
            } else if (member instanceof ViewModelTableCellMember) {
                return toMember((ViewModelTableCellMember) member);
            } else if (member instanceof ViewModelTableGroupMember) {
                return toMember((ViewModelTableGroupMember) member);
            } else {
                return toMember((ViewModelMember) member);
            }
        } catch (JSONException e) {
            // A JSONException is logged and the method returns null, so the failed member becomes
            // a null entry that keeps its place in the surrounding array.
            log.error(ERR_MSG_CANNOT_CONVERT_MEMBER_TO_JSON, e);
        }
        return null;
    }
    
}
