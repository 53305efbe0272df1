/*
 * Stand-in for com.brirenex.jasperserver.dto.domain.DomainMetaLevel,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.dto.domain;

import java.util.ArrayList;
import java.util.List;

/**
 * Level (group) of the domain metadata: its items and sub-levels, in the order added.
 */
public class DomainMetaLevel extends AbstractDomainMetaEntity {
    private List<DomainMetaItem> items;
    private List<DomainMetaLevel> subLevels;

    public List<DomainMetaItem> getItems() {
        return items;
    }

    public void setItems(List<DomainMetaItem> items) {
        this.items = items;
    }

    public List<DomainMetaLevel> getSubLevels() {
        return subLevels;
    }

    public void setSubLevels(List<DomainMetaLevel> subLevels) {
        this.subLevels = subLevels;
    }

    public void addItem(DomainMetaItem item) {
        if (items == null) {
            items = new ArrayList<DomainMetaItem>();
        }
        items.add(item);
    }

    public void addSubLevel(DomainMetaLevel subLevel) {
        if (subLevels == null) {
            subLevels = new ArrayList<DomainMetaLevel>();
        }
        subLevels.add(subLevel);
    }
}
