/*
 * Holds the layout of a table view: its columns, grouping levels, sort fields, column header and
 * summary rows and display flags, on top of the member tree inherited from DataLayoutViewModel.
 * getFlattenedData walks that tree lazily on first call and caches the result; clear() empties the
 * cached list and drops the summary row, and regeneration only happens while the field is still
 * null. getFieldsInUse collects field names from state groups, columns, sort fields and existing
 * filters into one list for callers that need every field the table touches.
 */
package com.brirenex.ji.adhoc.view;

import com.brirenex.ji.adhoc.DynamicFilterObject;
import com.brirenex.ji.adhoc.ViewModelField;
import com.brirenex.ji.adhoc.ViewModelMember;
import com.brirenex.ji.adhoc.ViewModelSortField;
import com.brirenex.ji.adhoc.ViewModelTableColumn;
import com.brirenex.ji.adhoc.ViewModelTableGroup;
import com.brirenex.ji.adhoc.ViewModelTableRowMember;
import com.brirenex.ji.adhoc.AdhocGroup;

import java.util.ArrayList;
import java.util.List;

public class TableViewModel extends DataLayoutViewModel
{
    //Class names used for rendering areas of the table that correspond to the CSS styles
    public final static String MAIN_TABLE_CLASS = "mainTableClass";
    public final static String TITLE_CLASS = "titleCell";
    public final static String EMPTY_COLUMN_HEADER_CELL_CLASS = "placeholder";
    public final static String COLUMN_HEADER_CELL_CLASS = "columnHeaderCell";
    public final static String GROUP_ROW_CLASS = "transparent";
    public final static String GROUP_ONE_CELL_CLASS = "group1Cell";
    public final static String GROUP_TWO_CELL_CLASS = "group2Cell";
    public final static String GROUP_THREE_CELL_CLASS = "group3Cell";
    public final static String DETAIL_ROW_CLASS = "detailRow";
    public final static String DETAIL_ROW_ALT_CLASS = "detail2Row";
    public final static String DETAIL_CELL_CLASS = "detailCell";
    public final static String DETAIL_CELL_ALT_CLASS = "detail2Cell";
    public final static String SUMMARY_CELL_CLASS = "summaryCell";
    /**
     * Private and static, read only through getActionModelContext.
     */
    private static String ACTION_MODEL_CONTEXT = "adhocTable";

    /**
     * Fixed value; unlike the chart model there is no setter for the view type.
     */
    public String getViewType()
    {
        return "table";
    }

    private List<ViewModelTableGroup> groups = new ArrayList<ViewModelTableGroup>();
    private List<ViewModelTableColumn> columns = new ArrayList<ViewModelTableColumn>();
    private List<ViewModelSortField> sortFields = new ArrayList<ViewModelSortField>();

    //This is a special ViewModelTableRowMember which is used by the TableViewModel
    //to carry column headers and make it easier to render to screen
    private ViewModelTableRowMember columnHeaderRow;
    /**
     * Null means the table has no summary row; getHasSummaryRow reports exactly this null check.
     */
    private ViewModelTableRowMember summaryRow;

    //Groups taken from the adhoc state; their names are reported as fields in use
    private List<AdhocGroup> groupsFromState = new ArrayList<AdhocGroup>();

    private boolean hasChart;
    private boolean showTableDetails;
    private boolean showTableTotals;
    private boolean showDistinctRowValues;
    private boolean showDetailMenu;

    /**
     * Plain flag set by callers through setAllDataFetched; nothing in this class sets it.
     */
    private boolean allDataFetched;

    private String lastCalcFieldAddedName;

    //
    // Members of the tree in flat order; children of row members are not descended into
    //
    private List<ViewModelMember> flattenedData;

    /**
     * Replaces any earlier list with a fresh one and fills it from the root's children, so calling
     * it twice never duplicates members.
     */
    private void generateFlattenedData()
    {
        flattenedData = new ArrayList<ViewModelMember>();
        recursivelyAddChildrenToFlattenedList(this.getRoot());
    }

    /**
     * Depth-first pre-order: a root holding group A with rows r1, r2 and group B with row r3 gives
     * [A, r1, r2, B, r3]; each row is added but its own child members are not visited.
     */
    private void recursivelyAddChildrenToFlattenedList(ViewModelMember parentMember)
    {
        for (ViewModelMember thisChild : parentMember.getChildMembers())
        {
            flattenedData.add(thisChild);
            if (!thisChild.getIsRow())
            {
                recursivelyAddChildrenToFlattenedList(thisChild);
            }
        }
    }

    /**
     * These groups only feed getFieldsInUse; they are separate from the ViewModelTableGroup list
     * in groups.
     */
    public void addGroupFromState(AdhocGroup g)
    {
        groupsFromState.add(g);
    }


    public List<ViewModelMember> getFlattenedData()
    {
        // Builds the list only while the field is null; once built, later changes to the tree are
        // not reflected until the field is null again.
        if (flattenedData == null)
        {
            generateFlattenedData();
        }

        return flattenedData;
    }

    public List<ViewModelTableColumn> getColumns()
    {
        return columns;
    }

    /**
     * Delegates to List.get, so an index outside 0 to size-1 throws IndexOutOfBoundsException.
     */
    public ViewModelTableColumn getColumnAt(int index)
    {
        return columns.get(index);
    }

    public void addColumn(ViewModelTableColumn column)
    {
        columns.add(column);
    }

    public int getNumberOfColumns()
    {
        return columns.size();
    }

    /**
     * Returns true regardless of how many columns exist, which in turn makes getCanSave return
     * true.
     */
    public boolean getHasColumns()
    {
        return true;
    }

    public List<ViewModelTableGroup> getGroups()
    {
        return groups;
    }

    public ViewModelTableGroup getGroupAt(int index)
    {
        return groups.get(index);
    }

    public void addGroup(ViewModelTableGroup group)
    {
        groups.add(group);
    }

    public List<ViewModelSortField> getSortFields()
    {
        return sortFields;
    }

    public void addSortField(ViewModelSortField field)
    {
        sortFields.add(field);
    }

    public boolean getHasChart()
    {
        return hasChart;
    }

    public void setHasChart(boolean hasChart)
    {
        this.hasChart = hasChart;
    }


    public ViewModelTableRowMember getColumnHeaderRow()
    {
        return columnHeaderRow;
    }

    public void setColumnHeaderRow(ViewModelTableRowMember columnHeaderRow)
    {
        this.columnHeaderRow = columnHeaderRow;
    }

    public ViewModelTableRowMember getSummaryRow()
    {
        return summaryRow;
    }

    public void setSummaryRow(ViewModelTableRowMember summaryRow)
    {
        this.summaryRow = summaryRow;
    }

    public boolean getHasSummaryRow()
    {
        return summaryRow != null;
    }

    @Override
    public String getRegularTitleClass() {
        return TITLE_CLASS;
    }

    public String getMainTableClass()
    {
        return MAIN_TABLE_CLASS;
    }

    public String getDetailCellClass()
    {
        return DETAIL_CELL_CLASS;
    }

    public String getDetailCellAltClass()
    {
        return DETAIL_CELL_ALT_CLASS;
    }

    @Override
    public boolean getCanSave()
    {
        return this.getHasColumns();
    }

    public boolean getIsTable()
    {
        return true;
    }

    /**
     * Empties the cached flattened list in place rather than nulling it, so getFlattenedData
     * returns that empty list afterwards; returns this so calls can be chained.
     */
    public TableViewModel clear() {
        if (flattenedData != null) {
            flattenedData.clear();
        }
        setSummaryRow(null);
        return this;
    }

    public boolean getShowTableDetails() {
        return showTableDetails;
    }

    public void setShowTableDetails(boolean showTableDetails) {
        this.showTableDetails = showTableDetails;
    }

    public boolean isShowTableTotals() {
        return showTableTotals;
    }

    public void setShowTableTotals(boolean showTableTotals) {
        this.showTableTotals = showTableTotals;
    }

    public boolean isShowDistinctRowValues() {
        return showDistinctRowValues;
    }

    public void setShowDistinctRowValues(boolean showDistinctRowValues) {
        this.showDistinctRowValues = showDistinctRowValues;
    }

    /**
     * Picks the group whose level equals groups.size() - 1: with three groups at levels 0, 1 and 2
     * it returns the level 2 group; an empty list or no matching level gives null.
     */
    public ViewModelTableGroup getLastGroup() {
        if (groups == null)
        {
            return null;
        }

        for(ViewModelTableGroup thisGroup : groups)
        {
            if (thisGroup.getLevel() == (groups.size() - 1))
            {
                return thisGroup;
            }
        }

        return null;
    }

    public boolean isAllDataFetched() {
        return allDataFetched;
    }

    public void setAllDataFetched(boolean allDataFetched) {
        this.allDataFetched = allDataFetched;
    }

    /**
     * Order is state groups, then columns, then sort fields, then filters; duplicates are kept, so
     * a field that is both a column and a sort key appears twice.
     */
    public List<String> getFieldsInUse() {
        List<String> fieldsInUse = new ArrayList<String>();

        for (AdhocGroup group : groupsFromState) {
            fieldsInUse.add(group.getName());
        }

        for (ViewModelField column : getColumns()) {
            fieldsInUse.add(column.getFieldName());
        }

        for (ViewModelSortField sf : sortFields) {
            fieldsInUse.add(sf.getName());
        }

        for (DynamicFilterObject filterObj : getExistingFilters()) {
            fieldsInUse.add(filterObj.getName());
        }

        return fieldsInUse;
    }

    public String getLastCalcFieldAddedName() {
        return lastCalcFieldAddedName;
    }

    public void setLastCalcFieldAddedName(String lastCalcFieldAddedName) {
        this.lastCalcFieldAddedName = lastCalcFieldAddedName;
    }

    public String getActionModelContext() {
        return ACTION_MODEL_CONTEXT;
    }
}
