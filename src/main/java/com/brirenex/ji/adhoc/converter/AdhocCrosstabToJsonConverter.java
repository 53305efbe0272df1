/*
 * Serializes an OLAP crosstab view model into the base keys plus a layout-state object, group and
 * measure lists, and a nested "crosstab" object that holds header rows, levels and detail cells.
 * toJson drives a set of private helpers that each map one model list to a JSONArray and each
 * element to a JSONObject, nesting them as rows, then headers and cells. Headers and levels are
 * cast to their OLAP subtypes, so the model must hold those subtypes. Labels and cell values pass
 * through JsonConverterUtils.escapeValue before output.
 */
package com.brirenex.ji.adhoc.converter;

import com.brirenex.commons.dimengine.TreeNode;
import com.brirenex.ji.adhoc.CrosstabViewModel;
import com.brirenex.ji.adhoc.OLAPCrosstabViewModel;

import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AdhocCrosstabToJsonConverter extends AdhocBaseConverter<OLAPCrosstabViewModel> {
    @Override
    public JSONObject toJson(OLAPCrosstabViewModel model, String action) throws JSONException {
        // Base keys come first; "hasNoData" from the base is overwritten further down.
        JSONObject json = super.toJson(model, action);

        json.put("crosstabState", toCrosstabState(model));
        json.put("fieldsInUse", model.getFieldsInUse());
        json.put("hasConcreteRowGroups", model.getHasConcreteRowGroups());
        json.put("hasConcreteColumnGroups", model.getHasConcreteColumnGroups());
        json.put("hasMeasures", model.getHasMeasures());
        json.put("numberOfRowGroups", model.getNumberOfRowGroups());
        json.put("numberOfColumnGroups", model.getNumberOfColumnGroups());
        // These group and measure getters return JSON forms that are wrapped in JSONArray objects
        // before being put.
        json.put("rowGroupsWithCollapsedNodes", new JSONArray(
                model.getRowGroupsWithCollapsedNodeJSON()));
        json.put("columnGroupsWithCollapsedNode", new JSONArray(
                model.getColumnGroupsWithCollapsedNodeJSON()));
        json.put("measures", new JSONArray(model.getMeasuresJSON()));
        json.put("columnGroups", new JSONArray(model.getColumnGroupsJSON()));
        json.put("rowGroups", new JSONArray(model.getRowGroupsJSON()));
        json.put("showLabels", model.getShowLabels());

        // The row count comes from the untyped property map and must be an Integer when present.
        Integer dataRows = (Integer) model.getPropertyMap().get("dataRows");
        // A missing count is sent as 0 instead of being omitted.
        json.put("dataRows", dataRows != null ? dataRows : 0);
        // This replaces the base flag. For example, a missing count gives dataRows 0 and hasNoData
        // true, and 5 gives false. The null check runs first, so the 0 comparison never unboxes a
        // null.
        json.put("hasNoData", (dataRows == null) || (dataRows == 0));
        json.put("DEFAULT_CELL_WIDTH", model.getDefaultCellWidth());
        // The nested crosstab object repeats some top-level keys, such as hasConcreteRowGroups and
        // numberOfMeasures.
        json.put("crosstab", toCrosstabModel(model));
        // Row and column node sets are sent only as path strings.
        json.put("rowNodeList", toTreeNodeSet(model.getRowNodeSet()));
        json.put("columnNodeList", toTreeNodeSet(model.getColumnNodeSet()));
        return json;
    }

    /**
     * Builds one string per node from getPath().toString(); the array order is whatever order the
     * set iterates in.
     */
    private JSONArray toTreeNodeSet(Set<TreeNode> treeNodes) throws JSONException {
        JSONArray json = new JSONArray();
        for (TreeNode node : treeNodes) {
            json.put(node.getPath().toString());
        }
        return json;
    }

    /**
     * Collects the crosstab grid: summary flags, safe-mode limits, query status, and then the
     * header rows, row and column levels, and detail rows built by the helpers below.
     */
    private JSONObject toCrosstabModel(OLAPCrosstabViewModel model) throws JSONException {
        JSONObject crosstab = new JSONObject();

        crosstab.put("firstMeasureIndex",
                model.getFirstMeasureIndex());
        crosstab.put("measureDimensionInColumns",
                model.getMeasureDimensionInColumns());
        crosstab.put("hasConcreteColumnGroups",
                model.getHasConcreteColumnGroups());
        crosstab.put("hasConcreteRowGroups",
                model.getHasConcreteRowGroups());
        crosstab.put("numberOfMeasures",
                model.getNumberOfMeasures());

        // The safe member count and the safe row and column flags are copied as they are.
        crosstab.put("safeMemberCount", model.getSafeMemberCount());
        crosstab.put("safeColumnMode", model.isSafeColumnMode());
        crosstab.put("safeRowMode", model.isSafeRowMode());

        crosstab.put("hasParentChildDimension",
                model.getHasParentChildDimension());
        crosstab.put("queryStatusMessagePrefix",
                model.getQueryStatusMessagePrefix());
        crosstab.put("queryStatus", model.getQueryStatus());
        crosstab.put("numberOfColumnHeaderCells",
                model.getNumberOfColumnHeaderCells());

        // Each header row is itself a list, so this key holds an array of arrays of header
        // objects.
        crosstab.put("headerRows", toHeaderRows(model.getHeaderRows()));
        crosstab.put("rowGroups", toGroups(model.getRowLevels()));
        crosstab.put("columnGroups", toGroups(model.getColumnLevels()));
        crosstab.put("detailRows", toDetailRows(model.getDetailRows()));

        return crosstab;
    }

    /**
     * Emits one object per detail row, in list order.
     */
    private JSONArray toDetailRows(
            List<CrosstabViewModel.CrosstabRow> rows) throws JSONException {
        JSONArray jsonArray = new JSONArray();

        for (CrosstabViewModel.CrosstabRow row : rows) {
            jsonArray.put(toCrosstabRow(row));
        }

        return jsonArray;
    }

    /**
     * A detail row carries its own row headers, built by the same helper as the header rows,
     * together with its cells.
     */
    private JSONObject toCrosstabRow(CrosstabViewModel.CrosstabRow row) throws JSONException {
        JSONObject json = new JSONObject();

        json.put("rowHeaders", toCrosstabHeaderRows(row.getRowHeaders()));
        json.put("cells", toCells(row.getCells()));

        return json;
    }

    private JSONArray toCells(List<CrosstabViewModel.CrosstabCell> cells) throws JSONException {
        JSONArray jsonArray = new JSONArray();

        for (CrosstabViewModel.CrosstabCell cell : cells) {
            jsonArray.put(toCell(cell));
        }
        return jsonArray;
    }

    /**
     * Only the first entry of getValues() is sent, so each cell needs at least one value or get(0)
     * throws IndexOutOfBoundsException.
     */
    private JSONObject toCell(CrosstabViewModel.CrosstabCell cell) throws JSONException {
        JSONObject json = new JSONObject();

        json.put("hierarchicalSelectors", cell.getHierarchicalSelectors());
        json.put("rowGroupPathIndex", cell.getRowGroupPathIndex());
        json.put("columnGroupPathIndex", cell.getColumnGroupPathIndex());
        // String.valueOf turns a null value into the text "null" before escaping.
        String cellValue = String.valueOf(cell.getValues().get(0));
        json.put("cellValue", JsonConverterUtils.escapeValue(cellValue, true));

        return json;
    }

    /**
     * Each group is cast to CrosstabLevel, so a group of any other type throws ClassCastException.
     */
    private JSONArray toGroups(List<CrosstabViewModel.CrosstabGroup> groups) throws JSONException {
        JSONArray jsonArray = new JSONArray();

        for (CrosstabViewModel.CrosstabGroup rowGroup : groups) {
            jsonArray.put(toCrosstabGroup((OLAPCrosstabViewModel.CrosstabLevel) rowGroup));
        }

        return jsonArray;
    }

    /**
     * A level sends its display, dimension and internal names along with its expandable and
     * expanded flags.
     */
    private JSONObject toCrosstabGroup(OLAPCrosstabViewModel.CrosstabLevel group) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("displayName", group.getDisplayName());
        json.put("dimensionName", group.getDimensionName());
        json.put("name", group.getName());
        json.put("levelExpandable", group.isLevelExpandable());
        json.put("levelExpanded", group.isLevelExpanded());
        return json;
    }

    private JSONArray toHeaderRows(List<List<CrosstabViewModel.CrosstabHeader>> headerRows) throws JSONException {
        JSONArray jsonArray = new JSONArray();

        for (List<CrosstabViewModel.CrosstabHeader> headersList : headerRows) {
            jsonArray.put(toCrosstabHeaderRows(headersList));
        }
        return jsonArray;
    }

    /**
     * Each header is cast to OLAPCrosstabHeader. A null header comes back as null from
     * toCrosstabHeader and is still put at its position in the array.
     */
    private JSONArray toCrosstabHeaderRows(
            List<CrosstabViewModel.CrosstabHeader> headerRows) throws JSONException {
        JSONArray jsonArray = new JSONArray();

        for (CrosstabViewModel.CrosstabHeader row : headerRows) {
            jsonArray.put(toCrosstabHeader(
                    (OLAPCrosstabViewModel.OLAPCrosstabHeader) row));
        }

        return jsonArray;

    }

    private JSONObject toCrosstabHeader(
            OLAPCrosstabViewModel.OLAPCrosstabHeader header) throws JSONException {
        // Nulls are allowed here, so empty slots in a header row pass through as null entries.
        if (header == null) {
            return null;
        }

        JSONObject json = new JSONObject();

        json.put("isSummaryCrosstabHeader",
                header.getIsSummaryCrosstabHeader());
        json.put("span",
                header.getSpan());
        json.put("hierarchicalClassSelectors",
                header.getHierarchicalClassSelectors());
        json.put("level",
                header.getLevel());
        json.put("expandable",
                header.isExpandable());
        json.put("expanded",
                header.isExpanded());

        // Only the label is escaped; the other header fields are put as they are.
        json.put("label",
                JsonConverterUtils.escapeValue(header.getLabel(), true));
        json.put("sortStatus",
                header.getSortStatus());
        json.put("inwardSpan",
                header.getInwardSpan());
        json.put("sliceable",
                header.isSliceable());
        json.put("path",
                header.getPath());

        return json;
    }

    /**
     * The layout state holds the row and column dimensions together with the hide-empty-rows
     * setting.
     */
    private JSONObject toCrosstabState(OLAPCrosstabViewModel model) throws JSONException {
        JSONObject json = new JSONObject();

        json.put("rowGroups", new JSONArray(model.getRowDimensionsJSON()));
        json.put("columnGroups", new JSONArray(model.getColumnDimensionsJSON()));
        json.put("hideEmptyRows", model.getHideEmptyRows());

        return json;
    }
}
