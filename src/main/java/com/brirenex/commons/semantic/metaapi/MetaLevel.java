/*
 * A metadata entity holding items and nested sub-levels, forming a tree.
 */
package com.brirenex.commons.semantic.metaapi;

import java.util.List;

public interface MetaLevel extends MetaEntity {

    public List<MetaItem> getItems();

    public List<MetaLevel> getSubLevels();
}
