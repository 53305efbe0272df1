/*
 * Adds only an ObjectType, null until setType is called, to the state inherited from
 * MetaEntityImpl.
 */
package com.brirenex.commons.semantic.metaapi.impl;

import com.brirenex.commons.dataset.expr.ObjectType;
import com.brirenex.commons.semantic.metaapi.MetaItem;

public class MetaItemImpl extends MetaEntityImpl implements MetaItem{

    private ObjectType     type;

    public MetaItemImpl() {
    }

    @Override
    public ObjectType getType() {
        return type;
    }

    public void setType(ObjectType type) {
        this.type = type;
    }

}
