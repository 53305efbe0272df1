/*
 * Gives a table row member fixed style class names for detail, alternate detail and summary cells,
 * always reports it as a row, and treats index zero as first.
 */
package com.brirenex.ji.adhoc;

/**
 * Represents a row member
 */

public class ViewModelTableRowMember extends ViewModelMemberImpl
{
    public String getDetailClass()
    {
        return "detailCell";
    }

    public String getDetailAltClass()
    {
        return "detail2Cell";
    }

    public String getSummaryClass() {
        return "summaryCell";
    }

    public boolean getIsRow(){
        return true;
    }

    public boolean getIsFirstMember() {
        return getIndex() == 0;
    }
}
