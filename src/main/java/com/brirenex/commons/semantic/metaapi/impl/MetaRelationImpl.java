/*
 * Joins two metadata entities and carries a property map. The entities are fixed when the relation
 * is built and never change afterwards, while the map can be added to by name or replaced whole.
 */
package com.brirenex.commons.semantic.metaapi.impl;

import com.brirenex.commons.semantic.metaapi.MetaEntity;
import com.brirenex.commons.semantic.metaapi.MetaRelation;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A join between two metadata entities, with its properties (join type, expression, ...).
 */
public class MetaRelationImpl implements MetaRelation, Serializable {

    private final MetaEntity leftEntity;
    private final MetaEntity rightEntity;
    /**
     * Insertion-ordered by default. setProperties keeps the given map itself, so a null map makes
     * addProperty and getProperty throw NullPointerException.
     */
    private Map properties = new LinkedHashMap();

    public MetaRelationImpl(MetaEntity leftEntity, MetaEntity rightEntity) {
        this.leftEntity = leftEntity;
        this.rightEntity = rightEntity;
    }

    @Override
    public MetaEntity getLeftEntity() {
        return leftEntity;
    }

    @Override
    public MetaEntity getRightEntity() {
        return rightEntity;
    }

    @Override
    public Map getProperties() {
        return properties;
    }

    public void setProperties(Map properties) {
        this.properties = properties;
    }

    public void addProperty(String name, Object prop) {
        properties.put(name, prop);
    }

    public Object getProperty(String name) {
        return properties.get(name);
    }
}
