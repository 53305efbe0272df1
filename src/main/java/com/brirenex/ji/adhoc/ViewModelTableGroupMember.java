/*
 * Models one group header or footer row in the table view. It links to its group and an optional
 * summary row and holds the group's formatted value. The row id and cell class are built from the
 * group's nesting level, the footer flag, the draggable flag and the inherited index.
 */
package com.brirenex.ji.adhoc;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Represents a group member
 */

public class ViewModelTableGroupMember extends ViewModelMemberImpl {
    private static final String HEADER_TAG = "Header";
    private static final String FOOTER_TAG  = "Footer";

    /**
     * Must be set before getId or getCellClass is called, since both read the group's level.
     */
    private ViewModelTableGroup group;
    private ViewModelTableRowMember groupSummaryRow;
    private String formattedValue;
    private boolean isFooter;
    private boolean isDraggable = false;

    @Override
    public boolean getIsGroupMember() {
        return true;
    }

    /**
     * For example, level 1, a footer, not draggable, index 3 gives group1FooterRow3; the same row
     * as a draggable header gives group1HeaderDraggableRow3.
     */
    public String getId()
    {
        final String draggablePart = isDraggable() ? "DraggableRow" : "Row";
        return "group"+
                getGroup().getLevel()+
                (getIsFooter() ? FOOTER_TAG : HEADER_TAG) +
                draggablePart + getIndex();
    }

    /**
     * Levels 0 and 1 get their own classes; every other level shares group3Cell.
     */
    public String getCellClass()
    {
        switch(getGroup().getLevel())
        {
            case 0:
                return "group1Cell";
            case 1:
                return "group2Cell";
            default:
                return "group3Cell";
        }
    }

    /**
     * Returns the deepest-level class whatever this group's level is.
     */
    public String getNeutralCellClass() {
        return "group3Cell";
    }

    public String getRowClass()
    {
        return "transparent";
    }

    public ViewModelTableRowMember getGroupSummaryRow() {
        return groupSummaryRow;
    }

    public void setGroupSummaryRow(ViewModelTableRowMember groupSummaryRow) {
        this.groupSummaryRow = groupSummaryRow;
    }

    public String getFormattedValue() {
        return formattedValue;
    }

    public void setFormattedValue(String formattedValue) {
        this.formattedValue = formattedValue;
    }

    public ViewModelTableGroup getGroup() {
        return group;
    }

    public void setGroup(ViewModelTableGroup group) {
        this.group = group;
    }

    public boolean getIsFooter() {
        return isFooter;
    }

    public void setIsFooter(boolean footer) {
        isFooter = footer;
    }

    /**
     * The annotation keeps the serialized name as isDraggable, where Jackson would otherwise
     * derive draggable from the is-prefixed getter.
     */
    @JsonProperty("isDraggable") public boolean isDraggable() {
        return isDraggable;
    }

    public void setDraggable(boolean forcedToBeDraggable) {
        this.isDraggable = forcedToBeDraggable;
    }
}
