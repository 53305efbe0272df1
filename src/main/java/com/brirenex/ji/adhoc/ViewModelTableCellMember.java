/*
 * Carries one table cell's preformatted text and a numeric flag, and returns fixed identifier and
 * class strings for the header, detail, group footer and summary roles a cell can be drawn in.
 */
package com.brirenex.ji.adhoc;

public class ViewModelTableCellMember extends ViewModelMemberImpl
{
	protected static final String HEADER_CELL_ID = "columnHeaderCell";
	protected static final String HEADER_SPACER_CELL_ID = "columnHeaderSpacerCell";
	protected static final String DETAIL_CELL_ID = "detailCell";
	protected static final String DETAIL_SPACER_CELL_ID = "columnSpacerCell";
	protected static final String GROUP_SPACER_CELL_ID = "groupSpacerCell";
	protected static final String SUMMARY_CELL_ID = "SummaryValueCell";
	protected static final String SUMMARY_SPACER_CELL_ID = "SummarySpacerCell";

	/**
	 * Set only by the constructor; unlike the content, it has no setter.
	 */
	private boolean isNumeric;
	private String formattedContent;
	public ViewModelTableCellMember(String formattedContent, boolean aNumber) {
		this.formattedContent = formattedContent;
		this.isNumeric = aNumber;
	}

	public String getHeaderClass()
	{
		return HEADER_CELL_ID;
	}

	public String getSummaryClass()
	{
		return "summaryCell";
	}

	public String getIdForHeaderCell()
	{
		return HEADER_CELL_ID;
	}

	public String getIdForDetailCell()
	{
		return DETAIL_CELL_ID;
	}

	/**
	 * Group footers and the overall summary return the same id, so anything keyed on it treats
	 * both kinds of cell alike.
	 */
	public String getIdForGroupFooter()
	{
		return SUMMARY_CELL_ID;
	}

	public String getIdForSummaryCell()
	{
		return SUMMARY_CELL_ID;
	}

	public boolean getIsNumeric()
	{
		return isNumeric;
	}

	public String getFormattedContent()
	{
		return formattedContent;
	}

	public void setFormattedContent(String formattedContent) {
		this.formattedContent = formattedContent;
	}

	/**
	 * A plain cell never reports itself as empty or as a spacer; a subclass must override these to
	 * change that.
	 */
	public boolean getIsEmpty() {
		return false;
	}

    public boolean getIsSpacer() {
        return false;
    }
}
