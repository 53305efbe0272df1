/*
 * Holds one metadata entity as mutable fields: its id, its label, the level that owns it, and a
 * property map that is read and written by name. getPropertyString turns a stored value into text
 * with its toString, and toString of the entity prints only the id.
 */
package com.brirenex.commons.semantic.metaapi.impl;

import com.brirenex.commons.semantic.metaapi.MetaEntity;
import com.brirenex.commons.semantic.metaapi.MetaLevel;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A table, column or other entity of data source metadata: id, label, the level it belongs to
 * and free-form properties.
 */
public class MetaEntityImpl implements MetaEntity, Serializable {

    private String id;
    private String label;
    private MetaLevel parentLevel;
    /**
     * Starts empty and keeps properties in insertion order. setProperties stores the given map
     * itself rather than a copy, so later addProperty calls write into the caller's map. A null
     * map makes every property lookup throw NullPointerException.
     */
    private Map properties = new LinkedHashMap();

    public MetaEntityImpl() {
    }

    @Override
    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    @Override
    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    @Override
    public MetaLevel getParentLevel() {
        return parentLevel;
    }

    public void setParentLevel(MetaLevel parentLevel) {
        this.parentLevel = parentLevel;
    }

    @Override
    public Map getProperties() {
        return properties;
    }

    public void setProperties(Map properties) {
        this.properties = properties;
    }

    @Override
    public void addProperty(String name, Object prop) {
        properties.put(name, prop);
    }

    @Override
    public Object getProperty(String propName) {
        return properties.get(propName);
    }

    /**
     * The property as text; null when absent.
     */
    @Override
    public String getPropertyString(String propName) {
        Object prop = properties.get(propName);
        return prop == null ? null : prop.toString();
    }

    public String toString() {
        return id;
    }
}
