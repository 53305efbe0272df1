/*
 * Marks a cell as a spacer, returning the spacer ids for header and detail cells while keeping the
 * regular header class.
 */
package com.brirenex.ji.adhoc;

public class ViewModelTableSpacerCellMember extends ViewModelEmptyTableCellMember
{
    public ViewModelTableSpacerCellMember() {
    }

    public ViewModelTableSpacerCellMember(String formattedDisplay) {
        super(formattedDisplay);
    }

    public String getIdForHeaderCell() {
        return HEADER_SPACER_CELL_ID;
    }

    public String getIdForDetailCell() {
        return DETAIL_SPACER_CELL_ID;
    }

    /**
     * Spacer headers share the normal header class; only their id differs.
     */
    public String getHeaderClass()
    {
        return HEADER_CELL_ID;
    }

    public boolean getIsSpacer() {
        return true;
    }
}
