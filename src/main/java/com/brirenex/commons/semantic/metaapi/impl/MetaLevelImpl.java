/*
 * A level of the semantic tree holding its own items and child levels. Both lists start null and
 * are only assigned by setters; the getters return the stored lists, which callers such as
 * MetaDataImpl add to directly.
 */
package com.brirenex.commons.semantic.metaapi.impl;

import com.brirenex.commons.semantic.metaapi.MetaItem;
import com.brirenex.commons.semantic.metaapi.MetaLevel;

import java.io.Serializable;
import java.util.List;

public class MetaLevelImpl extends MetaEntityImpl implements 
        MetaLevel, Serializable{

    private List<MetaItem>  items;
    private List<MetaLevel> subLevels;

    public MetaLevelImpl() {
    }

    @Override
    public List<MetaItem> getItems() {
        return items;
    }

    public void setItems(List<MetaItem> items) {
        this.items = items;
    }

    @Override
    public List<MetaLevel> getSubLevels() {
        return subLevels;
    }

    public void setSubLevels(List<MetaLevel> subLevels) {
        this.subLevels = subLevels;
    }

}
