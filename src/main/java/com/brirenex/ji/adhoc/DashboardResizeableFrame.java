/*
 * Gives frames width and height in the same three forms as position: stored integer pixels,
 * percentages of the dashboard, and unrounded precision values. The runtime-style getters emit
 * pixel strings when the state uses absolute sizing or proportional resizing is off, and
 * percentage strings otherwise. The two conversion methods run the base versions first for
 * position, then convert width and height.
 */
package com.brirenex.ji.adhoc;

/**
 * Resizeable frames keep percentage dimensions, so that items can be sized relative to the dashboard size.
 */

public class DashboardResizeableFrame extends DashboardFrame {

    protected float percentageWidth;
    protected float percentageHeight;

    /**
     * -1 means unset, so getPrecisionWidth and getPrecisionHeight return the integer size.
     */
    protected float precisionWidth = -1;
    protected float precisionHeight = -1;

    public DashboardResizeableFrame(DashboardState state, String name) {
        super(state, name);
    }

    public DashboardResizeableFrame(DashboardState state, int left, int top, int width, int height) {
        super(state, left, top, width, height);
    }

    public DashboardResizeableFrame() { }
    
    public boolean getIsResizeable() { return true; }

    /**
     * When false, the style getters use pixels and the two conversions leave width and height
     * untouched.
     */
    public boolean getResizesProportionally() { return true; }

    public boolean isHeavyweight() { return false; }

    public String getWidthForRuntimeStyle() {
        if ( state.getUseAbsoluteSizing() || ! getResizesProportionally()  ) return getWidth() + "px";
        else return getWidthAsPercentage() + "%";
    }

    public String getHeightForRuntimeStyle() {
        if (state.getUseAbsoluteSizing() || ! getResizesProportionally() ) return getHeight() + "px";
        else return getHeightAsPercentage() + "%";
    }

    /**
     * Unlike getWidthForRuntimeStyle, proportional mode yields 100% here rather than a share of
     * the dashboard.
     */
    public String getFrameWidthForRuntimeStyle() {
        if ( state.getUseAbsoluteSizing() || ! getResizesProportionally() ) return getWidth() + "px";
        else return "100%";
    }

    public String getFrameHeightForRuntimeStyle() {
        if (state.getUseAbsoluteSizing() || ! getResizesProportionally() ) return getHeight() + "px";
        else return "100%";
    }  
    
    /**
     * Places the box 40 px in from the right edge. In percentage mode the 40 px is rescaled by the
     * frame's percent-per-pixel ratio. Example: width 400 at 25 percent gives 40 * 25 / 400 = 2.5,
     * so the result is the left percentage plus 25 minus 2.5.
     */
    public String getLeftForRuntimeButtonBox() {
        if (state.getUseAbsoluteSizing()) return getLeft() + getWidth() - 40 + "px";        
        else return getLeftAsPercentage() + getWidthAsPercentage() - (40 * getWidthAsPercentage()) / getWidth() + "%";
    }
    
    public String getTopForRuntimeButtonBox() {
        if (state.getUseAbsoluteSizing()) return getTop()+ "px";
        else return getTopAsPercentage()  + "%";
    }    
    
    public float getWidthAsPercentage() {
        return  (float) this.getWidth() * 100 / state.getWidthGrowthFactor();
    }

    public float getHeightAsPercentage() {
        return (float) this.getHeight() * 100 / state.getHeightGrowthFactor(); 
    }
    
    public void setActualDimensionsFromPercentageDimensions() {    	
    	super.setActualDimensionsFromPercentageDimensions();
    
    	if (getResizesProportionally()) {
	    	// Width scales by the state's content width, and height by content height minus title
	    	// height, whereas the base class uses the requested page size for position.
	    	precisionWidth = percentageWidth / 100 * state.getContentWidth();
	    	setWidth(state.syncWithGrid(precisionWidth, true));
	    
	    	precisionHeight = percentageHeight / 100 * (state.getContentHeight() - state.getTitleHeight());
	    	setHeight(state.syncWithGrid(precisionHeight, true));
    	}
    }
    
    public void setPercentageDimensionsFromActualDimensions() {
    	super.setPercentageDimensionsFromActualDimensions();
    
    	if (getResizesProportionally()) {

	    	setPercentageWidth (getPrecisionWidth() * 100 / state.getWidthGrowthFactor());
	    
	    	// The title height is subtracted from the height growth factor here, whereas the base
	    	// class divides top by the factor alone.
	    	setPercentageHeight ( getPrecisionHeight() * 100 / (state.getHeightGrowthFactor() - state.getTitleHeight()));
    	}
    }

    public float getPercentageHeight() {
        return percentageHeight;
    }

    public void setPercentageHeight(float percentageHeight) {
        this.percentageHeight = percentageHeight;
    }

    public float getPercentageWidth() {
        return percentageWidth;
    }

    public void setPercentageWidth(float percentageWidth) {
        this.percentageWidth = percentageWidth;
    }

    public float getPrecisionHeight() {
    	if (precisionHeight == -1) { return getHeight(); }
        else return precisionHeight;
    }

    public float getPrecisionWidth() {
    	if (precisionWidth == -1) { return getWidth(); }    	
        return precisionWidth;
    }

    public void clearPrecisionWidth() { precisionWidth = -1; }
    
    public void clearPrecisionHeight() { precisionHeight = -1; }
}
