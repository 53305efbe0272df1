/*
 * A metadata entity that also reports its expression object type.
 */
package com.brirenex.commons.semantic.metaapi;

import com.brirenex.commons.dataset.expr.ObjectType;

public interface MetaItem extends MetaEntity {

    public ObjectType getType();
}
