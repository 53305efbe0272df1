/*
 * Stand-in for com.teldemex.jpivot.core.ModelInitializedEvent,
 * the outside OLAP pivot-table library. Only the members that the parts call.
 */
package com.teldemex.jpivot.core;

import java.util.EventObject;

public class ModelInitializedEvent extends EventObject {

    public ModelInitializedEvent(Object source) {
        super(source);
    }
}
