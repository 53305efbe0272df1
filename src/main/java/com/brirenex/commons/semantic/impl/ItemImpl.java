/*
 * Describes one item of the presentation tree: its parent group, its object type, whether it is a
 * dimension or a measure, and a default mask and aggregation, with the last three written as XML
 * attributes.
 */
package com.brirenex.commons.semantic.impl;

import com.brirenex.commons.semantic.Item;
import com.brirenex.commons.semantic.ItemGroup;
import com.brirenex.commons.xml.EasyXML;

public class ItemImpl extends AbstractPresentationObject
        implements Item {

    private ItemGroup group;

    private String objectType;
    private String dimensionOrMeasure;
    private String defaultMask;
    private String defaultAgg;

    public ItemImpl() {
    }

    @EasyXML.ParentProperty
    public ItemGroup getParentGroup() {
        return group;
    }

    /**
     * Stores the group as given with no cast, so any ItemGroup implementation can be the parent.
     */
    public void setParentGroup(ItemGroup group) {
        this.group = group;
    }

    public String getObjectType() {
        return objectType;
    }

    public void setObjectType(String objectType) {
        this.objectType = objectType;
    }

    @EasyXML.MapToAttribute
    public String getDimensionOrMeasure() {
        return dimensionOrMeasure;
    }

    /**
     * Only the exact, case-sensitive values "Dimension" and "Measure" are kept; anything else,
     * such as "dimension" or null, stores null.
     */
    public void setDimensionOrMeasure(String dimensionOrMeasure) {
        if ("Dimension".equals(dimensionOrMeasure) || "Measure".equals(dimensionOrMeasure)) {
            this.dimensionOrMeasure = dimensionOrMeasure;
        } else {
            this.dimensionOrMeasure = null;
        }
    }

    @EasyXML.MapToAttribute
    public String getDefaultMask() {
        return defaultMask;
    }

    public void setDefaultMask(String defaultMask) {
        this.defaultMask = defaultMask;
    }

    @EasyXML.MapToAttribute
    public String getDefaultAgg() {
        return defaultAgg;
    }

    public void setDefaultAgg(String defaultAgg) {
        this.defaultAgg = defaultAgg;
    }
}
