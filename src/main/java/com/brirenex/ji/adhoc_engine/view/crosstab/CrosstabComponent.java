/*
 * Exposes a crosstab view component's four Boolean settings as typed getters and setters over the
 * generic property store inherited from BaseComponent. Each pair reads and writes one string key
 * through getProperty and setProperty, so the constants below are the keys stored in that map.
 */
package com.brirenex.ji.adhoc_engine.view.crosstab;

import com.brirenex.ji.adhoc_engine.view.BaseComponent;
import com.brirenex.ji.adhoc_engine.view.Component;

import java.io.Serializable;

public class CrosstabComponent extends BaseComponent<CrosstabComponent> implements Serializable {
    /**
     * Stamped onto the component by the no-arg constructor through setComponentType.
     */
    public static final String COMPONENT_TYPE = "crosstab";
    public static final String CROSSTAB_SHOW_LABELS = "showLabels";
    public static final String CROSSTAB_SAFE_ROW_MODE = "safeRowMode";
    public static final String CROSSTAB_SAFE_COLUMN_MODE = "safeColumnMode";
    public static final String CROSSTAB_MERGE_CROSSTAB_CELLS = "mergeCrosstabCells";

    public CrosstabComponent() {
        super();
        setComponentType(COMPONENT_TYPE);
    }

    /**
     * Unlike the no-arg constructor, this one never calls setComponentType, so the type is
     * whatever super(original) leaves in place.
     */
    public CrosstabComponent(Component original) {
        super(original);
    }

    /**
     * The cast means a non-Boolean value stored under this key fails with ClassCastException here,
     * not when it was set.
     */
    public Boolean getShowLabels() {
        return (Boolean) getProperty(CROSSTAB_SHOW_LABELS);
    }

    /**
     * Returns this so calls chain, e.g. new
     * CrosstabComponent().setShowLabels(true).setSafeRowMode(false).
     */
    public CrosstabComponent setShowLabels(Boolean showLabels) {
        setProperty(CROSSTAB_SHOW_LABELS, showLabels);
        return this;
    }

    public Boolean getSafeRowMode() {
        return (Boolean) getProperty(CROSSTAB_SAFE_ROW_MODE);
    }

    public CrosstabComponent setSafeRowMode(Boolean safeRowMode) {
        setProperty(CROSSTAB_SAFE_ROW_MODE, safeRowMode);
        return this;
    }

    public Boolean getSafeColumnMode() {
        return (Boolean) getProperty(CROSSTAB_SAFE_COLUMN_MODE);
    }

    public CrosstabComponent setSafeColumnMode(Boolean safeColumnMode) {
        setProperty(CROSSTAB_SAFE_COLUMN_MODE, safeColumnMode);
        return this;
    }

    public Boolean getMergeCrosstabCells() {
        return (Boolean) getProperty(CROSSTAB_MERGE_CROSSTAB_CELLS);
    }

    public CrosstabComponent setMergeCrosstabCells(Boolean mergeCrosstabCells) {
        setProperty(CROSSTAB_MERGE_CROSSTAB_CELLS, mergeCrosstabCells);
        return this;
    }
}
