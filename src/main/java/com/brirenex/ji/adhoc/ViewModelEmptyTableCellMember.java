/*
 * Placeholder table cell: it shows a non-breaking space unless given text, takes the placeholder
 * header class and fixed spacer ids for group footer and summary cells, and reports itself empty.
 */
package com.brirenex.ji.adhoc;

public class ViewModelEmptyTableCellMember extends ViewModelTableCellMember {
	
	public ViewModelEmptyTableCellMember(){
		super("&nbsp;", false);
	}

	public ViewModelEmptyTableCellMember(String formattedDisplay){
		super(formattedDisplay, false);
	}
	
	public String getHeaderClass(){
		return TableViewModel.EMPTY_COLUMN_HEADER_CELL_CLASS;
	}
	
	public String getIdForGroupFooter(){
		return "groupSpacerCell";
	}
	
	public String getIdForSummaryCell(){
		return "SummarySpacerCell";
	}

	public boolean getIsEmpty(){
		return true;
	}
}
