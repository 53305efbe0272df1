/*
 * Describes one table column: its width, its summary and time-summary function names, whether a
 * summary is shown, and whether it is a spacer. It derives the column's horizontal alignment from
 * those flags.
 */
package com.brirenex.ji.adhoc;

public class ViewModelTableColumn extends ViewModelMeasure
{
    private int width;
    private String summaryFunction;
    private String summaryTimeFunction;
    private boolean isSpacer = false;
    private boolean isShowSummary;

    public ViewModelTableColumn(boolean aSpacer) {
        isSpacer = aSpacer;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }


    public String getSummaryFunction() {
        return summaryFunction;
    }

    public void setSummaryFunction(String summaryFunction) {
        this.summaryFunction = summaryFunction;
    }

    public String getSummaryTimeFunction() {
        return summaryTimeFunction;
    }

    public void setSummaryTimeFunction(String summaryTimeFunction) {
        this.summaryTimeFunction = summaryTimeFunction;
    }

    public boolean isShowSummary() {
        return isShowSummary;
    }

    public void setShowSummary(boolean showSummary) {
        isShowSummary = showSummary;
    }

    /**
     * The spacer check comes first, so a spacer column is centered even when numeric; otherwise
     * numeric columns get right and others left, using getIsNumeric from the superclass chain.
     */
    public String getHorizAlign()
    {
        return  (getIsSpacer() ? "center" : (getIsNumeric() ? "right" : "left"));
    }

    public boolean getIsSpacer() {
        return isSpacer;
    }
}
