/*
 * Holds the table layout's view state: columns, group levels, sort fields, the header and summary
 * rows, display flags and the CSS class names that templates ask for. Callers fill it through the
 * add and set methods. Readers get the live lists back, so changes made through a returned list go
 * straight into the model. The member tree under the root is flattened into a cached list on first
 * request, and clear() empties that cache and drops the summary row.
 */
package com.brirenex.ji.adhoc;

import com.brirenex.ji.adhoc.view.DataLayoutViewModel;

import java.util.ArrayList;
import java.util.List;

public class TableViewModel extends DataLayoutViewModel {
	/* Css class definitions. */
	public static final String MAIN_TABLE_CLASS = "mainTableClass";
	public static final String TITLE_CLASS = "titleCell";
	/**
	 * Also returned by ViewModelEmptyTableCellMember.getHeaderClass for spacer header cells.
	 */
	public static final String EMPTY_COLUMN_HEADER_CELL_CLASS = "placeholder";
	public static final String COLUMN_HEADER_CELL_CLASS = "columnHeaderCell";
	public static final String GROUP_ROW_CLASS = "transparent";
	public static final String GROUP_ONE_CELL_CLASS = "group1Cell";
	public static final String GROUP_TWO_CELL_CLASS = "group2Cell";
	public static final String GROUP_THREE_CELL_CLASS = "group3Cell";
	public static final String DETAIL_ROW_CLASS = "detailRow";
	public static final String DETAIL_ROW_ALT_CLASS = "detail2Row";
	public static final String DETAIL_CELL_CLASS = "detailCell";
	public static final String DETAIL_CELL_ALT_CLASS = "detail2Cell";
	public static final String SUMMARY_CELL_CLASS = "summaryCell";

	/**
	 * Fixed context name that getActionModelContext hands out for table views.
	 */
	private static String ACTION_MODEL_CONTEXT = "adhocTable";

	private List<ViewModelTableGroup> groups;
	private List<ViewModelTableColumn> columns;
	private List<ViewModelSortField> sortFields;
	private ViewModelTableRowMember columnHeaderRow;
	private ViewModelTableRowMember summaryRow;
	/**
	 * Groups taken from the saved state; in this class only getFieldsInUse reads them, using their
	 * names.
	 */
	private List<AdhocGroup> groupsFromState;
	private boolean hasChart;
	private boolean showTableDetails;
	private boolean showTableTotals;
	private boolean showDetailMenu;
	private boolean allDataFetched;
	private String lastCalcFieldAddedName;

	/**
	 * Stays null until getFlattenedData first fills it, and is not rebuilt when the tree, columns
	 * or groups change afterwards.
	 */
	private List<ViewModelMember> flattenedData;

	public TableViewModel() {
		super();
		groups = new ArrayList<ViewModelTableGroup>();
		columns = new ArrayList<ViewModelTableColumn>();
		sortFields = new ArrayList<ViewModelSortField>();
		groupsFromState = new ArrayList<AdhocGroup>();
	}

	public String getViewType(){
		return "table";
	}

	private void generateFlattenedData(){
		flattenedData = new ArrayList<ViewModelMember>();
		recursivelyAddChildrenToFlattenedList(getRoot());
	}

	/**
	 * Depth-first, pre-order walk: each child is added before its own children, and a member whose
	 * getIsRow() is true is added but not descended into. Example: root → group A → rows r1, r2
	 * yields [A, r1, r2].
	 */
	private void recursivelyAddChildrenToFlattenedList(ViewModelMember parentMember){
		for(ViewModelMember thisChild : parentMember.getChildMembers()){
			flattenedData.add(thisChild);
			if(!thisChild.getIsRow()){
				recursivelyAddChildrenToFlattenedList(thisChild);
			}
		}
	}

	public void addGroupFromState(AdhocGroup group){
		this.groupsFromState.add(group);
	}
	
	public List<ViewModelMember> getFlattenedData(){
		// After clear() the list is empty but not null, so this returns the empty list rather than
		// rebuilding it.
		if(flattenedData == null){
			generateFlattenedData();
		}
		return flattenedData;
	}

	public List<ViewModelTableColumn> getColumns() {
		return columns;
	}

	public ViewModelTableColumn getColumnAt(int index){
		return columns.get(index);
	}

	public void addColumn(ViewModelTableColumn column) {
		this.columns.add(column);
	}

	public int getNumberOfColumns(){
		return this.columns.size();
	}
	
	public boolean getHasColumns(){
		return !this.columns.isEmpty();
	}
	
	public List<ViewModelTableGroup> getGroups() {
		return groups;
	}

	public ViewModelTableGroup getGroupAt(int index){
		return groups.get(index);
	}

	public void addGroup(ViewModelTableGroup group) {
		this.groups.add(group);
	}

	public List<ViewModelSortField> getSortFields() {
		return sortFields;
	}

	@Deprecated
	public String getColumnsJSON() {
		return toJSON(getColumns());
	}

	@Deprecated
	public String getGroupsJSON() {
		return toJSON(getGroups());
	}

	@Deprecated
	public String getSortFieldsJSON() {
		return toJSON(getSortFields());
	}

	/**
	 * The columns whose summary is shown, in column order.
	 */
	@Deprecated
	public String getSummarizedColumnsJSON() {
		List<ViewModelTableColumn> summarizedColumns = new ArrayList<ViewModelTableColumn>();
		for (ViewModelTableColumn column : getColumns()) {
			if (column.isShowSummary()) {
				summarizedColumns.add(column);
			}
		}
		return toJSON(summarizedColumns);
	}
	
	public void addSortField(ViewModelSortField field){
		this.sortFields.add(field);
	}

	public boolean getHasChart() {
		return hasChart;
	}

	public void setHasChart(boolean hasChart) {
		this.hasChart = hasChart;
	}

	public ViewModelTableRowMember getColumnHeaderRow() {
		return columnHeaderRow;
	}

	public void setColumnHeaderRow(ViewModelTableRowMember columnHeaderRow) {
		this.columnHeaderRow = columnHeaderRow;
	}

	public ViewModelTableRowMember getSummaryRow() {
		return summaryRow;
	}

	public void setSummaryRow(ViewModelTableRowMember summaryRow) {
		this.summaryRow = summaryRow;
	}

	public boolean getHasSummaryRow() {
		// Turns false again after clear(), which nulls the summary row.
		return summaryRow != null;
	}

	public String getRegularTitleClass(){
		return TITLE_CLASS;
	}

	public String getMainTableClass(){
		return MAIN_TABLE_CLASS;
	}

	public String getDetailCellClass(){
		return DETAIL_CELL_CLASS;
	}

	public String getDetailCellAltClass(){
		return DETAIL_CELL_ALT_CLASS;
	}
	
	public boolean getCanSave(){
		// Saving needs at least one column; groups or sort fields alone do not allow it.
		return this.getHasColumns();
	}
	
	public boolean getIsTable(){
		return true;
	}

    public TableViewModel clear() {
        // Only the cached flattened list and the summary row are reset; columns, groups, sort
        // fields and flags are kept. Returns this so calls can be chained.
        if (flattenedData != null) flattenedData.clear();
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
	
	public ViewModelTableGroup getLastGroup(){
		if(groups == null){
			return null;
		}else{
			for(ViewModelTableGroup thisGroup:groups){
				// Picks the group whose level equals the group count minus one. With three groups
				// it returns the one at level 2, and it returns null when no group has that level
				// or the list is empty.
				if(thisGroup.getLevel() == groups.size() - 1){
					return thisGroup;
				}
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
	
	public List<String> getFieldsInUse(){
		// Names are appended in this order: groups from state, then columns, sort fields and
		// filters. A field used in several places appears once for each use.
		List<String> fieldsInUse = new ArrayList<String>();
		
		for(AdhocGroup group : this.groupsFromState){
			fieldsInUse.add(group.getName());
		}
		
		for(ViewModelTableColumn column : getColumns()){
			fieldsInUse.add(column.getFieldName());
		}

		for(ViewModelSortField sf : sortFields){
			fieldsInUse.add(sf.getName());
		}
		
		for(DynamicFilterObject filterObj : getExistingFilters()){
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

	@Override
	public String getActionModelContext() {
		return ACTION_MODEL_CONTEXT;
	}

}
