/*
 * Dashboard frame that shows a text label whose label, font and sizing settings live as string
 * values in the frame's property map, under the key constants below. Typed getters and setters
 * turn booleans and ints to text on write and read them back through the inherited getIntProperty
 * and getBooleanProperty. The positioned constructors set the label, the resize flag and the font
 * size first, and only then fill in the maximum font size, since that step copies the font size
 * just stored. The font-resize flag also decides how the frame reports its weight and its
 * proportional resizing.
 */
package com.brirenex.ji.adhoc;

public class DashboardTextFrame extends DashboardResizeableFrame
{
    public static final String FONT_RESIZES              = "fontResizes";
    public static final String DASH_TEXT_FRAME_LABEL     = "dashTextFrameLabel";
    public static final String DASH_TEXT_FRAME_FONT_SIZE = "dashTextFrameFontSize";
    public static final String DASH_TEXT_FRAME_FONT_NAME = "dashTextFrameFontName";
    public static final String DASH_TEXT_FRAME_FONT_BOLD = "dashTextFrameFontBold";
    public static final String DASH_MAX_FONT_SIZE        = "maxFontSize";
    public static final String DASH_INPUT_CONTROL_REF    = "dashTextFrameInputControlRef";

    /**
     * The two font-size defaults are declared here for callers.
     */
    public static final int DEFAULT_FREE_TEXT_FONT_SIZE  = 13;
    public static final int DEFAULT_TEXT_LABEL_FONT_SIZE = 11;


    /**
     * Sets no label, font or maximum size, so those properties are left to be set afterward.
     */
    public DashboardTextFrame(DashboardState dashboardState, String type) {
        super(dashboardState, type);
    }

    public DashboardTextFrame
            (
            DashboardState dashboardState,
            boolean fontResizes,
            String label,
            int left,
            int top,
            int width,
            int height,
            int fontSize
            ) {
        // The font size must be stored before setMaxFontSizeIfRequired runs, because that method
        // copies it into the maximum when the maximum reads as 0.
        super(dashboardState, left, top, width, height);
        setTextLabel(label);
        setFontResizes(fontResizes);
        setTextFontSize(fontSize);
        setMaxFontSizeIfRequired();
    }

    /**
     * Same as the previous constructor, but also stores an input-control reference after the font
     * settings.
     */
    public DashboardTextFrame
            (
            DashboardState dashboardState,
            boolean fontResizes,
            String label,
            int left,
            int top,
            int width,
            int height,
            int fontSize, String inputControlReference
            ) {
        super(dashboardState, left, top, width, height);
        setTextLabel(label);
        setFontResizes(fontResizes);
        setTextFontSize(fontSize);
        setMaxFontSizeIfRequired();
        setInputControlReference(inputControlReference);
    }

    /**
     * Always reports labelType, whatever type string the two-argument constructor received.
     */
    public String getType() {
        return "labelType";
    }

    /**
     * A frame whose font does not resize counts as heavyweight: fontResizes false gives true here.
     */
    public boolean isHeavyweight() {
        return !getFontResizes();
    }

    /**
     * Mirrors the font-resize flag, so a resizing font also means the frame resizes
     * proportionally.
     */
    public boolean getResizesProportionally() {
        return getFontResizes();
    }

    /**
     * For example, a frame built with font size 13 and no stored maximum reads 0 here and then
     * gets 13 as its maximum; a nonzero maximum is kept.
     */
    private void setMaxFontSizeIfRequired() {
        // if no max font size then use initial font size
        if (this.getMaxFontSize()==0){
            this.setMaxFontSize(this.getTextFontSize());
        }
    }

    public String getTextLabel() {
        return getProperty(DASH_TEXT_FRAME_LABEL);
    }

    public void setTextLabel(String name) {
        setProperty(DASH_TEXT_FRAME_LABEL, name);
    }

    public int getTextFontSize() {
        return getIntProperty(DASH_TEXT_FRAME_FONT_SIZE);
    }

    /**
     * Stored as decimal text, so 13 becomes "13" and getTextFontSize parses it back.
     */
    public void setTextFontSize(int size) {
        setProperty(DASH_TEXT_FRAME_FONT_SIZE, "" + size);
    }

    public String getTextFontName() {
        return getProperty(DASH_TEXT_FRAME_FONT_NAME);
    }

    public void setTextFontName(String name) {
        setProperty(DASH_TEXT_FRAME_FONT_NAME, name);
    }

    public boolean getTextFontIsBold() {
        return getBooleanProperty(DASH_TEXT_FRAME_FONT_BOLD);
    }

    public void setTextFontIsBold(boolean isBold) {
        setProperty(DASH_TEXT_FRAME_FONT_BOLD, "" + isBold);
    }

    public boolean getFontResizes() {
        return getBooleanProperty(FONT_RESIZES);
    }

    /**
     * The parameter name aside, this sets the font-resize flag, stored as "true" or "false".
     */
    public void setFontResizes(boolean isBold) {
        setProperty(FONT_RESIZES, "" + isBold);
    }

    public int getMaxFontSize() {
        return getIntProperty(DASH_MAX_FONT_SIZE);
    }

    public void setMaxFontSize(int size) {
        setProperty(DASH_MAX_FONT_SIZE, "" + size);
    }


    public void setInputControlReference(String inputControlReference) {
        // String concatenation turns a null argument into the text "null", so the property is
        // always set to some string.
        setProperty(DASH_INPUT_CONTROL_REF, "" + inputControlReference);
    }

    public String getInputControlReference() {
        return getProperty(DASH_INPUT_CONTROL_REF);
    }
}
