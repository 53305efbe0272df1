/*
 * Links a left and a right metadata entity, with its own property map.
 */
package com.brirenex.commons.semantic.metaapi;

import java.util.Map;

public interface MetaRelation {

    public MetaEntity getLeftEntity();

    public MetaEntity getRightEntity();

    public Map getProperties();
}
