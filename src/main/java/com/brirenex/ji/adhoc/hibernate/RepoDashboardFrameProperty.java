/*
 * Holds one named property value for a dashboard frame, identified by the frame's name and class
 * name, as a plain bean that JAXB can bind as the repoDashboardFrameProperty root element.
 */
package com.brirenex.ji.adhoc.hibernate;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement( name = "repoDashboardFrameProperty" )
public class RepoDashboardFrameProperty {

    private String frameName; //frame name (part of frame info)
    private String frameClassName; //frame class name (part of frame info)
    private String propertyName;
    private String propertyValue;

    public String getFrameName() {
        return frameName;
    }

    public void setFrameName(String frameName) {
        this.frameName = frameName;
    }

    public String getFrameClassName() {
        return frameClassName;
    }

    public void setFrameClassName(String frameClassName) {
        this.frameClassName = frameClassName;
    }

    public String getPropertyName() {
        return propertyName;
    }

    public void setPropertyName(String propertyName) {
        this.propertyName = propertyName;
    }

    /**
     * A value that was never set, or was set to null, reads as an empty string, so callers never
     * get null here.
     */
    public String getPropertyValue() {
        return propertyValue == null ? "" : propertyValue;
    }

    public void setPropertyValue(String propertyValue) {
        this.propertyValue = propertyValue;
    }
}
