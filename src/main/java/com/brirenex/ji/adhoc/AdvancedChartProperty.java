package com.brirenex.ji.adhoc;

import com.brirenex.commons.xml.EasyXML;

import java.io.Serializable;
import java.util.Objects;

/**
 * A chart option the chart library takes as is: the name of the option and its value, both as
 * text. A chart state keeps them in the order they were given.
 */
@EasyXML.MapByDefault
public class AdvancedChartProperty implements Serializable {
    private static final long serialVersionUID = 1L;

    private String name;
    private String value;

    @EasyXML.MapToAttribute
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @EasyXML.MapToAttribute
    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        AdvancedChartProperty that = (AdvancedChartProperty) o;
        return Objects.equals(name, that.name) && Objects.equals(value, that.value);
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, value);
    }
}
