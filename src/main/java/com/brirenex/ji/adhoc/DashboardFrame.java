/*
 * Base class for dashboard frames. Every setting, position and size included, is kept as a string
 * in a per-frame property map, and reads fall back to the shared DashboardState's defaults when a
 * key is absent. Typed getters parse those strings and yield 0 or false on failure. Position can
 * also be held as percentages of the dashboard and as unrounded precision values, converted
 * through the state's growth factors, page size and grid. Moves take two steps: setPendingMove
 * records a target, and move applies it through the state.
 */
package com.brirenex.ji.adhoc;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public abstract class DashboardFrame implements Serializable {
    protected String name;
    /**
     * Values are mostly Strings, but list properties share the same map, so getProperty's String
     * cast assumes the key holds a string.
     */
    protected Map propertyMap;
    protected DashboardState state;

    /**
     * Values returned by getType; the is...Frame checks compare against them.
     */
    public static final String BUTTON_TYPE = "buttonType";
    public static final String LABEL_TYPE = "labelType";
    public static final String CONTROL_TYPE = "controlType";
    public static final String CONTENT_TYPE = "contentType";

    public static final String DASH_FRAME_NAME = "dashFrameName";
    public static final String DASH_FRAME_LEFT = "dashFrameLeft";
    public static final String DASH_FRAME_TOP = "dashFrameTop";
    public static final String DASH_FRAME_WIDTH = "dashFrameWidth";
    public static final String DASH_FRAME_HEIGHT = "dashFrameHeight";

    /**
     * Prefix for per-parameter mapping keys in the property map; the parameter name follows it.
     */
    public static final String DASH_PARAM_MAPPING_STUB = "dashParamMapping_";
    
    /**
     * Target position waiting for move to apply it; null when there is none.
     */
    private PendingMove pendingMove;

    private boolean justMoved;

    protected float percentageLeft;
    protected float percentageTop;


    /**
     * -1 marks no precision value, so getPrecisionLeft and getPrecisionTop fall back to the
     * integer position.
     */
    protected float precisionLeft = -1;
    protected float precisionTop = -1;

    /**
     * Leaves name, state and propertyMap null, so these must be set before any property call.
     */
    public DashboardFrame() {
    }

    /**
     * isContentFrame calls the overridden getType from within the constructor, which works because
     * every shown override returns a constant. Only content frames are registered as the state's
     * last added frame.
     */
    public DashboardFrame(DashboardState state, String name) {
        setName(name);
        setState(state);
        propertyMap = new LinkedHashMap();
        if (isContentFrame()) {
            state.setLastAddedFrame(this);
        }
    }

    /**
     * The name comes from the state for this frame type. The property map must exist before the
     * geometry setters write into it.
     */
    public DashboardFrame(DashboardState state, int left, int top, int width, int height) {
        setState(state);
        setName(state.getNextFrameName(getType()));
        propertyMap = new LinkedHashMap();
        setLeft(left);
        setTop(top);
        setWidth(width);
        setHeight(height);
    }

    public boolean getIsResizeable() { return false; }

    public boolean isHeavyweight() { return false; }

    public String getType() {
        return CONTENT_TYPE;
    }

    public boolean isTextFrame() {
        return getType().equals(LABEL_TYPE);
    }

    public boolean isControlFrame() {
        return getType().equals(CONTROL_TYPE);
    }

    public boolean isContentFrame() {
        return getType().equals(CONTENT_TYPE);
    }

    public boolean isClickableFrame() {
        return getType().equals(BUTTON_TYPE);
    }

    public int getRightEdge() {
        return getLeft() + getWidth();
    }

    public int getBottomEdge() {
        return getTop() + getHeight();
    }

    public String getLeftForRuntimeStyle() {
        if (state.getUseAbsoluteSizing()) return getLeft() + "px";
        else return getLeftAsPercentage() + "%";
    }
    
    public String getTopForRuntimeStyle() {
        if (state.getUseAbsoluteSizing()) return getTop() + "px";
        else return getTopAsPercentage() + "%";
    }

    /**
     * Example: a left of 200 with a width growth factor of 800 gives 25.0.
     */
    public float getLeftAsPercentage() {
        return (float) this.getLeft() * 100 / state.getWidthGrowthFactor();
    }

    public float getTopAsPercentage() {
        return (float) this.getTop() * 100 / state.getHeightGrowthFactor();
    }

    public float getPercentageLeft() {
        return percentageLeft;
    }

    public void setPercentageLeft(float percentageLeft) {
        this.percentageLeft = percentageLeft;
    }

    public float getPercentageTop() {
        return percentageTop;
    }

    public void setPercentageTop(float percentageTop) {
        this.percentageTop = percentageTop;
    }

    public float getPrecisionLeft() {
        if (precisionLeft == -1)
            return getLeft();
        return precisionLeft;
    }

    public float getPrecisionTop() {
        if (precisionTop == -1)
            return getTop();
        return precisionTop;
    }



    /**
     * Converts stored percentages back to pixels. Left uses the requested page width, and top uses
     * the requested page height minus the title height. The unrounded results are kept as
     * precision values, and the grid-synced values become the stored left and top. Example: 25
     * percent of a 1000 px page gives precisionLeft 250 before grid sync.
     */
    public void setActualDimensionsFromPercentageDimensions() {

        precisionLeft = percentageLeft / 100 * state.getRequestedPageWidth();
        setLeft(state.syncWithGrid(precisionLeft ,false));

        precisionTop = percentageTop / 100 * (state.getRequestedPageHeight() - state.getTitleHeight());
        setTop(state.syncWithGrid(precisionTop, false));

    }

    /**
     * Precision values are used when set, so repeated round trips start from the unrounded
     * position rather than the grid-synced one.
     */
    public void setPercentageDimensionsFromActualDimensions() {
    
    	setPercentageLeft( getPrecisionLeft() * 100 / state.getWidthGrowthFactor());

    	setPercentageTop(getPrecisionTop() * 100 / state.getHeightGrowthFactor());
    
    }

    /**
     * A stored value is returned as is; otherwise the state's default for the dashboardFrame type
     * is returned.
     */
    public String getProperty(String name) {
        String prop = (String) propertyMap.get(name);
        if (prop == null) return state.getDefaultProperty("dashboardFrame", name);
        else return prop;
    }

    /**
     * Any parse failure, a null value included, silently yields 0, so a missing coordinate reads
     * as 0.
     */
    public int getIntProperty(String name) {
        int value = 0;
        String prop = getProperty(name);
        try {
            value = Integer.parseInt(prop);
        } catch (Exception ex) {
        }
        return value;
    }

    public double getDoubleProperty(String name) {
        double value = 0;
        String prop = getProperty(name);
        try {
            value = Double.parseDouble(prop);
        } catch (Exception ex) {
        }
        return value;
    }

    /**
     * Unlike getProperty, the default lookup uses the caller's type rather than dashboardFrame.
     */
    public List getListProperty(String type, String name) {
        List value = (List) propertyMap.get(name);
        if (value == null) value = state.getDefaultListProperty(type, name);
        return value;
    }

    public void setListProperty(String name, List value) {
        propertyMap.put(name, value);
    }

    /**
     * When neither the map nor the state supplies a list, a new one is stored first. Otherwise the
     * item is appended to whatever list was returned, without storing that list in this frame's
     * map.
     */
    public void addToListProperty(String type, String name, String addThis) {
        List value = getListProperty(type, name);
        if (value == null) {
            value = new ArrayList();
            setListProperty(name, value);
        }
        value.add(addThis);
    }

    public boolean getBooleanProperty(String name) {
        String prop = getProperty(name);
        return (prop != null && prop.equals("true"));
    }

    public void setProperty(String name, String value) {
        propertyMap.put(name, value);
    }

    public void setPropertyMap(Map propertyMap) {
        this.propertyMap = propertyMap;
    }

    public Map getPropertyMap() {
        return propertyMap;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getLeft() {
        return getIntProperty(DASH_FRAME_LEFT);
    }

    public void setLeft(int offset) {
        setProperty(DASH_FRAME_LEFT, offset + "");
    }

    public int getTop() {
        return getIntProperty(DASH_FRAME_TOP);
    }

    public void setTop(int offset) {
        setProperty(DASH_FRAME_TOP, offset + "");
    }

    public int getWidth() {
        return getIntProperty(DASH_FRAME_WIDTH);
    }

    public void setWidth(int width) {
        setProperty(DASH_FRAME_WIDTH, width + "");
    }

    public int getHeight() {
        return getIntProperty(DASH_FRAME_HEIGHT);
    }

    public void setHeight(int height) {
        setProperty(DASH_FRAME_HEIGHT, height + "");
    }

    protected DashboardState getState() {
        return state;
    }

    protected void setState(DashboardState state) {
        this.state = state;
    }

    public boolean isNonContentFrame() {
        return isControlFrame() || isTextFrame() || isClickableFrame();
    }    

    public boolean moveIsPending() {
        return getPendingMove() != null;
    }

    /**
     * The state performs the actual move. Afterwards the precision values are cleared, so
     * percentages are recomputed from the new integer position, and justMoved is raised. The
     * pending move is cleared even when none was set.
     */
    public void move() {
        if (moveIsPending()) {
           state.moveFrame(this, getPendingMove().getLeft(), getPendingMove().getTop());

            this.precisionLeft = -1;
            this.precisionTop = -1;

            setJustMoved(true);
        }
        pendingMove = null;
    }

    public PendingMove getPendingMove() {
        return pendingMove;
    }

    public void setPendingMove(int left, int top) {
        pendingMove = new PendingMove(left, top);
    }

    /**
     * Serializable because it is held in a field of the serializable frame.
     */
    private class PendingMove implements Serializable {

        private int left;
        private int top;

        PendingMove(int left, int top) {
            this.left = left;
            this.top = top;
        }

        public int getLeft() {
            return left;
        }

        public int getTop() {
            return top;
        }
    }

    public void clearPrecisionLeft() {
        precisionLeft = -1;
    }
    public void clearPrecisionTop() { precisionTop = -1; }


    /**
     * Both are no-ops here; width and height precision exist only in resizeable frames, which
     * override them.
     */
    public void clearPrecisionWidth() { ; }

    public void clearPrecisionHeight() { ; }

    public boolean justMoved() {
        return justMoved;
    }

    public void setJustMoved(boolean justMoved) {
        this.justMoved = justMoved;
    }
}
