/*
 * A dashboard frame that holds one input control, reporting itself as heavyweight. It keeps the
 * control's parameter name, current value, default value and data type as property-map strings.
 * The default starts equal to the value. valueUpdated then reports whether the value has changed,
 * resetParamValue reverts it, and updateParamDefault accepts the current value as the new
 * baseline.
 */
package com.brirenex.ji.adhoc;

public class DashboardControlFrame extends DashboardFrame {
    
    public static final int DEFAULT_WIDTH = 1;

    public static final String DASH_CONTROL_FRAME_PARAM_NAME = "dashControlFrameParamName";
    public static final String DASH_CONTROL_FRAME_PARAM_VALUE = "dashControlFrameParamValue";
    public static final String DASH_CONTROL_FRAME_DEFAULT_PARAM_VALUE = "dashControlFrameDefaultParamValue";
    public static final String DASH_CONTROL_FRAME_DATA_TYPE = "dashControlFrameDataType";

    public DashboardControlFrame(DashboardState state, String name) {
        super(state, name);
    }
    
    /**
     * Unlike the content-frame constructor, this one does not register the frame as the state's
     * last added frame.
     */
    public DashboardControlFrame(DashboardState state, String paramName, String paramValue, String dataType, int left, int top, int width, int height) {
        super(state, left, top, width, height);
        setParamName(paramName);
        setParamValue(paramValue);
        setDefaultParamValue(paramValue);
        setDataType(dataType);
    }

    public String getType() {
        return CONTROL_TYPE;
    }

    public boolean isHeavyweight() {
        return true;
    }

    /**
     * The current value must be non-null, since equals is called on it.
     */
    public boolean valueUpdated() {
        return !(getParamValue().equals(getDefaultParamValue()));
    }

    public void resetParamValue() {
        setParamValue(getDefaultParamValue());

    }

    public void updateParamDefault() {
        setDefaultParamValue(getParamValue());
    }

    public String getParamName() {
        return getProperty(DASH_CONTROL_FRAME_PARAM_NAME);
    }

    public void setParamName(String name) {
        setProperty(DASH_CONTROL_FRAME_PARAM_NAME, name);
    }

    public String getParamValue() {
        return getProperty(DASH_CONTROL_FRAME_PARAM_VALUE);
    }

    public void setParamValue(String value) {
        setProperty(DASH_CONTROL_FRAME_PARAM_VALUE, value);
    }

    public String getDefaultParamValue() {
        return getProperty(DASH_CONTROL_FRAME_DEFAULT_PARAM_VALUE);
    }

    public void setDefaultParamValue(String value) {
        setProperty(DASH_CONTROL_FRAME_DEFAULT_PARAM_VALUE, value);
    }

    public String getDataType() {
        return getProperty(DASH_CONTROL_FRAME_DATA_TYPE);
    }

    public void setDataType(String type) {
        setProperty(DASH_CONTROL_FRAME_DATA_TYPE, type);
    }

    /**
     * A stored width of zero or less, including a missing or unparsable one that parses to 0, is
     * reported as 1.
     */
    @Override
	public int getWidth() {
        return (super.getWidth() > 0) ? super.getWidth() : DEFAULT_WIDTH;
    }

    /**
     * Builds the property key a custom content frame uses for this control's parameter, for
     * example dashParamMapping_region for parameter region.
     */
    public String getParamMappingProperty() {
        return  DashboardContentFrame.DASH_PARAM_MAPPING_STUB + getParamName();
    }
}
