/*
 * JAXB binds a "layout" root element to this holder, mapping each repeated "div" child to one
 * LayoutComponent in the components list.
 */
package com.brirenex.ji.remote.dashboard.model;

import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "layout")
public class LayoutComponents {
    private List<LayoutComponent> components;

    /**
     * The annotation sits on the getter, so JAXB reads and writes the list through this getter and
     * setter pair.
     */
    @XmlElement(name = "div")
    public List<LayoutComponent> getComponents() {
        return components;
    }

    public void setComponents(List<LayoutComponent> components) {
        this.components = components;
    }
}
