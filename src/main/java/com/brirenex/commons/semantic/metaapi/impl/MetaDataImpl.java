/*
 * Holds a semantic model: a tree of levels and items under one root level, a flat id-to-entity map
 * used for lookups, a relation list and free-form properties. The tree and the map are kept
 * separately: addToRootAndEntityMap updates both, while addMetaEntityToMap and the remove methods
 * touch only the map, so callers keep the two in step. getEntityByIdIgnoreCase falls back to a
 * case-insensitive scan unless the "supportsMixedCaseQuotedIdentifiers" property is true.
 */
package com.brirenex.commons.semantic.metaapi.impl;

import com.brirenex.commons.semantic.metaapi.MetaData;
import com.brirenex.commons.semantic.metaapi.MetaEntity;
import com.brirenex.commons.semantic.metaapi.MetaItem;
import com.brirenex.commons.semantic.metaapi.MetaLevel;
import com.brirenex.commons.semantic.metaapi.MetaRelation;
import com.brirenex.ji.semantic.service.SemanticDataService;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

public class MetaDataImpl implements MetaData, Serializable {

    private Map properties = new HashMap();
    private MetaLevel rootLevel;
    private List relations = new ArrayList();
    /**
     * Keyed by entity id; adding another entity with the same id replaces the earlier one.
     */
    protected Map<String, MetaEntity> entityMap = new HashMap<String, MetaEntity>();


    public MetaDataImpl() {
    }

    @Override
    public Map getProperties() {
        return properties;
    }

    public void setProperties(Map properties) {
        this.properties = properties;
    }

    public void addProperty(String name, Object value) {
        this.properties.put(name, value);
    }

    @Override
    public List getRelations() {
        return relations;
    }

    public void setRelations(List relations) {
        this.relations = relations;
    }

    public void addRelation(MetaRelation relation){
        // Created on demand because setRelations may have stored null.
        if (relations == null) {
            relations = new ArrayList();
        }
        relations.add(relation);
    }

    @Override
    public MetaLevel getRootLevel() {
        return rootLevel;
    }

    public void setRootLevel(MetaLevel rootLevel) {
        this.rootLevel = rootLevel;
    }

    /**
     * Creates the root level or its missing lists on first use, then hangs the entity under the
     * root and registers it; the entity must be a MetaLevelImpl or a MetaEntityImpl for the casts
     * to succeed.
     */
    public void addToRootAndEntityMap(MetaEntity entity) {
        if (rootLevel == null) {
            rootLevel = new MetaLevelImpl();
            ((MetaLevelImpl) rootLevel).setItems(new ArrayList());
            ((MetaLevelImpl) rootLevel).setSubLevels(new ArrayList());
        } else {
            if (rootLevel.getItems() == null) {
                ((MetaLevelImpl) rootLevel).setItems(new ArrayList());
            }
            if (rootLevel.getSubLevels() == null) {
                ((MetaLevelImpl) rootLevel).setSubLevels(new ArrayList());
            }
        }

        if (entity instanceof MetaLevel) {
            ((MetaLevelImpl) entity).setParentLevel(rootLevel);
            rootLevel.getSubLevels().add((MetaLevel) entity);
            // Registers the level and its direct items only; the added level's own sub-levels are
            // not walked.
            addLevelToEntityMap((MetaLevel) entity);
        } else {
            ((MetaEntityImpl) entity).setParentLevel(rootLevel);
            rootLevel.getItems().add((MetaItem) entity);
            addMetaEntityToMap(entity);
        }
    }

    @Override
    public MetaEntity getEntityById(String id) {
        return entityMap.get(id);
    }

    public void addMetaEntityToMap(MetaEntity entity) {
        if (entityMap == null) {
            entityMap = new HashMap<String, MetaEntity>();
        }
        entityMap.put(entity.getId(), entity);
    }

    public void removeEntityByIdFromMap(String id) {
        entityMap.remove(id);
    }

    public void removeEntityFromMap(MetaEntity entity) {
        entityMap.remove(entity.getId());
    }

    public void addLevelToEntityMap(MetaLevel level) {
        addMetaEntityToMap(level);
        List<MetaItem> items = level.getItems();
        // The level's item list must be non-null, otherwise the loop throws.
        for (MetaItem item : items) {
            addMetaEntityToMap(item);
        }
    }

    public void setEntityMap(Map<String, MetaEntity> entityMap) {
        this.entityMap = entityMap;
    }

    public Map<String, MetaEntity> getEntityMap() {
        return entityMap;
    }

    @Override
    public MetaEntity getEntityByIdIgnoreCase(String id) {
        // The id is first passed through SemanticDataService.rdq, and that result is used for both
        // the exact and the case-insensitive lookup.
        id = SemanticDataService.rdq(id);
        MetaEntity me = getEntityById(id);
        Boolean caseSensitive = (Boolean)getProperties().get("supportsMixedCaseQuotedIdentifiers");
        // A missing property counts as case-insensitive, so the scan runs; looking up orders then
        // finds an entity stored under ORDERS, taking the first match in HashMap order.
        if (me == null && ! Boolean.TRUE.equals(caseSensitive)) { // this is looking for the entity but DB is case insensitive
            for (Entry<String, MetaEntity> entity : entityMap.entrySet()) {
                if (id.equalsIgnoreCase(entity.getKey())) {
                    return entity.getValue();
                }
            }
            return null;
        }
        return me;
    }
    
}
