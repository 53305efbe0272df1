/*
 * Mutable QueryLevel that can start empty or as a copy of another level, so single properties can
 * then be changed on the copy. Sources are held as a Guava ImmutableSet. The default, the copy
 * constructor and setSources all keep that set non-null. checkSources is the guard against a level
 * that reads a field but has no sources.
 */
package com.brirenex.commons.query;

import com.brirenex.commons.formula.Field;
import com.brirenex.jasperserver.api.metadata.common.domain.SourceDescriptor;
import com.google.common.collect.ImmutableSet;

import java.io.Serializable;
import java.util.Set;

/**
 * A query level as plain values, copied from another level so that single properties (such as the
 * categorizer) can be changed without touching the original.
 */
public class BaseQueryLevel implements QueryLevel, Serializable {

    private String name;
    private Field field;
    private String type;
    /**
     * The level type defaults to NORMAL and maxMembers to Integer.MAX_VALUE until they are copied
     * or set.
     */
    private Type levelType = Type.NORMAL;
    private boolean expanded;
    private String categorizerName;
    private String mask;
    private boolean measuresLevel;
    private boolean includeAll;
    private int maxMembers = Integer.MAX_VALUE;
    private ImmutableSet<SourceDescriptor> sources = ImmutableSet.of();

    public BaseQueryLevel() {
    }

    public BaseQueryLevel(QueryLevel from) {
        name = from.getName();
        // The field object is shared with the original, not copied.
        field = from.getField();
        type = from.getType();
        levelType = from.getLevelType();
        expanded = from.isExpanded();
        categorizerName = from.getCategorizerName();
        mask = from.getMask();
        measuresLevel = from.isMeasuresLevel();
        includeAll = from.isIncludeAll();
        maxMembers = from.getMaxMembers();
        // If the original reports null sources, the empty default stays, so sources is never null.
        if (from.getSources() != null) {
            sources = from.getSources();
        }
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Field getField() {
        return field;
    }

    public void setField(Field field) {
        this.field = field;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public Type getLevelType() {
        return levelType;
    }

    public void setLevelType(Type levelType) {
        this.levelType = levelType;
    }

    public boolean isExpanded() {
        return expanded;
    }

    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
    }

    public String getCategorizerName() {
        return categorizerName;
    }

    public void setCategorizerName(String categorizerName) {
        this.categorizerName = categorizerName;
    }

    public String getMask() {
        return mask;
    }

    public void setMask(String mask) {
        this.mask = mask;
    }

    public boolean isMeasuresLevel() {
        return measuresLevel;
    }

    public boolean isIncludeAll() {
        return includeAll;
    }

    public int getMaxMembers() {
        return maxMembers;
    }

    public void setMaxMembers(int maxMembers) {
        this.maxMembers = maxMembers;
    }

    /**
     * Fails when the level reads a field whose sources are unknown.
     */
    public void checkSources() {
        // A level with no field always passes. A level with a field and an empty set, for example
        // after setSources(null), throws with its name in the message.
        if (field != null && (sources == null || sources.isEmpty())) {
            throw new IllegalStateException("level " + name + " has no sources");
        }
    }

    public void setSources(Set<SourceDescriptor> sources) {
        // copyOf makes later changes to the caller's set invisible here, and null becomes the
        // empty set.
        this.sources = sources == null ? ImmutableSet.<SourceDescriptor>of() : ImmutableSet.copyOf(sources);
    }

    public ImmutableSet<SourceDescriptor> getSources() {
        return sources;
    }

    @Override
    public String toString() {
        // Only the name, categorizer and expanded flag are shown.
        return "BaseQueryLevel{name=" + name + ", categorizer=" + categorizerName + ", expanded=" + expanded + "}";
    }
}
