/*
 * Describes a dashboard frame shown as a button or an icon. Its id, display type and image source
 * are stored as named properties through the base frame's getProperty and setProperty. The id is
 * also looked up in a static table that maps it to a function name.
 */
package com.brirenex.ji.adhoc;

import java.util.HashMap;
import java.util.Map;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name="dashboardClickableFrame")
public class DashboardClickableFrame extends DashboardFrame {

    public static final String DASH_CLICKABLE_FRAME_ID = "dashClickableFrameID";
    public static final String DASH_CLICKABLE_FRAME_TYPE = "dashClickableFrameType";
    public static final String DASH_CLICKABLE_FRAME_IMAGE = "dashClickableFrameImage";

    public static final String BUTTON = "button";
    public static final String ICON = "icon";

    /**
     * Static and mutable, so all frames share it; ids not in it have no function.
     */
    public static Map idToFunction = new HashMap();

    static {

        idToFunction.put("submit", "updateInputControlParams");
        idToFunction.put("reset", "resetInputControlParams");
        idToFunction.put("print", "printDashboard");
    }

    public DashboardClickableFrame() {
    }

    public DashboardClickableFrame(DashboardState state, String name) {
        super(state, name);
    }

    /**
     * A null imageSrc makes the frame a button; otherwise it becomes an icon showing that image.
     */
    public DashboardClickableFrame(DashboardState state, String id, int left, int top, int width, int height, String imageSrc) {
        super(state, left, top, width, height);

        setId(id);

        if (imageSrc == null) {
            setDisplayType(BUTTON);
        } else {
            setDisplayType(ICON);
            setImageSrc(imageSrc);
        }
    }

    public String getType() {
        return "buttonType";
    }

    public boolean isHeavyweight() {
        return true;
    }

    /**
     * Looks the current id up in idToFunction: "print" gives "printDashboard", and an unknown or
     * unset id gives null.
     */
    public String getFunction() { return (String) idToFunction.get(getId()); }

    public String getId() {
        return getProperty(DASH_CLICKABLE_FRAME_ID);
    }

    public void setId(String id) {
        setProperty(DASH_CLICKABLE_FRAME_ID, id);
    }

    public String getDisplayType() {
        return getProperty(DASH_CLICKABLE_FRAME_TYPE);
    }

    public void setDisplayType(String type) {
        setProperty(DASH_CLICKABLE_FRAME_TYPE, type);
    }

    public String getImageSrc() {
        return getProperty(DASH_CLICKABLE_FRAME_IMAGE);
    }

    public void setImageSrc(String imageSrc) {
        setProperty(DASH_CLICKABLE_FRAME_IMAGE, imageSrc);
    }


}
