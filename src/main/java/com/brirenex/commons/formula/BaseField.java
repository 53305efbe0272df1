/*
 * Field bean with derived fallbacks: the id falls back to the name, and the display falls back to
 * the label and then the name. A field counts as calculated exactly when it has an expression.
 * Properties keep their insertion order. clone gives the copy its own property map, and toJRField
 * turns the bean into a JasperReports design field.
 */
package com.brirenex.commons.formula;

import com.brirenex.commons.xml.EasyXML;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

import net.sf.jasperreports.engine.design.JRDesignField;

/**
 * A plain field bean: name, Java type, kind, label, description and free-form properties.
 */
public class BaseField implements Field, Serializable, Cloneable {
    private String name;
    private String type;
    /**
     * Kind starts as UNKNOWN rather than null.
     */
    private Kind kind = Kind.UNKNOWN;
    private String label;
    private String description;
    private String id;
    private String display;
    private String expression;
    /**
     * Insertion order is kept, so toJRField writes properties in the order they were set.
     */
    private Map<String, String> properties = new LinkedHashMap<String, String>();

    public BaseField() {
    }

    public BaseField(String name, String type) {
        this.name = name;
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @EasyXML.MapToAttribute
    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public Kind getKind() {
        return kind;
    }

    public void setKind(Kind kind) {
        this.kind = kind;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getId() {
        // Setting the id back to null restores the fallback to the name.
        return id != null ? id : name;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getDisplay() {
        // With no display and a label "Sales", the result is "Sales"; with neither set, it is the
        // name.
        return display != null ? display : label != null ? label : name;
    }

    public void setDisplay(String display) {
        this.display = display;
    }

    public String getExpression() {
        return expression;
    }

    public void setExpression(String expression) {
        this.expression = expression;
    }

    /**
     * Any non-null expression counts, including an empty string.
     */
    public boolean isCalculated() {
        return expression != null;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Map<String, String> getProperties() {
        return properties;
    }

    public void setProperties(Map<String, String> properties) {
        // The map is stored as given, not copied. A null map makes the property methods below
        // throw NullPointerException.
        this.properties = properties;
    }

    public String getProperty(String key) {
        return properties.get(key);
    }

    public void setProperty(String key, String value) {
        properties.put(key, value);
    }

    public void removeProperty(String key) {
        properties.remove(key);
    }

    /**
     * The report field of the same name and class, with the description and properties, and the display set on the
     * field as its "adhoc.display" property.
     */
    public JRDesignField toJRField() {
        JRDesignField f = new JRDesignField();
        f.setName(name);
        f.setValueClassName(type);
        f.setDescription(description);
        for (Map.Entry<String, String> p : properties.entrySet()) f.getPropertiesMap().setProperty(p.getKey(), p.getValue());
        // This line runs after the properties loop, so the explicit display overrides any
        // "adhoc.display" entry already in the map. The label and the name fallback of getDisplay
        // are not written.
        if (display != null) f.getPropertiesMap().setProperty("adhoc.display", display);
        return f;
    }

    @Override
    public Object clone() {
        try {
            BaseField f = (BaseField) super.clone();
            // super.clone is shallow. A new map lets the copy's properties change without touching
            // the original's; the string values themselves are shared.
            f.properties = new LinkedHashMap<String, String>(properties);
            return f;
        } catch (CloneNotSupportedException e) {
            // Unreachable in practice, since the class implements Cloneable.
            throw new IllegalStateException(e);
        }
    }

    @Override
    public String toString() {
        return name + ":" + type;
    }
}
