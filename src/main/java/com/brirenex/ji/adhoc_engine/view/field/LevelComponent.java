/*
 * Group component for a hierarchy level, storing dimension and hierarchy names as strings and the
 * expanded and includeAll flags as Booleans under the constants below.
 */
package com.brirenex.ji.adhoc_engine.view.field;

import com.brirenex.ji.adhoc_engine.view.Component;

public class LevelComponent extends GroupComponent<LevelComponent> {

    public static final String COMPONENT_TYPE = "level";

    public static final String LEVEL_DIMENSION = "dimension";
    public static final String LEVEL_HIERARCHY = "hierarchy";
    public static final String LEVEL_EXPANDED = "expanded";
    public static final String LEVEL_INCLUDE_ALL = "includeAll";

    public LevelComponent() {
        // Runs after GroupComponent's constructor has already set "group", so "level" is the type
        // set last.
        setComponentType(COMPONENT_TYPE);
    }

    public LevelComponent(Component original) {
        super(original);
    }

    public String getDimension() {
        return (String) getProperty(LEVEL_DIMENSION);
    }

    public LevelComponent setDimension(String dimension) {
        setProperty(LEVEL_DIMENSION, dimension);
        return this;
    }

    public String getHierarchy() {
        return (String) getProperty(LEVEL_HIERARCHY);
    }

    public LevelComponent setHierarchy(String hierarchy) {
        setProperty(LEVEL_HIERARCHY, hierarchy);
        return this;
    }

    /**
     * Returns a Boolean, not a boolean: a null result unboxed by a caller throws
     * NullPointerException, and a non-Boolean value under "expanded" throws ClassCastException.
     */
    public Boolean getExpanded() {
        return (Boolean) getProperty(LEVEL_EXPANDED);
    }

    public LevelComponent setExpanded(Boolean expanded) {
        setProperty(LEVEL_EXPANDED, expanded);
        return this;
    }

    /**
     * Same nullable Boolean handling as getExpanded.
     */
    public Boolean getIncludeAll() {
        return (Boolean) getProperty(LEVEL_INCLUDE_ALL);
    }

    public LevelComponent setIncludeAll(Boolean includeAll) {
        setProperty(LEVEL_INCLUDE_ALL, includeAll);
        return this;
    }

}
