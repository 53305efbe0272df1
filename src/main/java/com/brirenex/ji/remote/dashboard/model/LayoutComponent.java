package com.brirenex.ji.remote.dashboard.model;

import com.brirenex.ji.remote.dashboard.LayoutParser;

import javax.xml.bind.annotation.XmlAttribute;

/**
 * One component placed in the dashboard layout: a div naming the component and its grid
 * position. Other attributes and the div's content are not read.
 */
public class LayoutComponent {
    private String id;
    private int x;
    private int y;

    @XmlAttribute(name = LayoutParser.ATTRIBUTE_ID)
    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    /**
     * Column of the component in the layout grid; 0 when the attribute is missing.
     */
    @XmlAttribute(name = LayoutParser.ATTRIBUTE_X)
    public int getX() {
        return x;
    }

    public void setX(int x) {
        this.x = x;
    }

    /**
     * Row of the component in the layout grid; 0 when the attribute is missing.
     */
    @XmlAttribute(name = LayoutParser.ATTRIBUTE_Y)
    public int getY() {
        return y;
    }

    public void setY(int y) {
        this.y = y;
    }
}
