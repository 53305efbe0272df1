/*
 * Stand-in for com.teldemex.jpivot.core.ModelInitializedListener,
 * the outside OLAP pivot-table library. Only the members that the parts call.
 */
package com.teldemex.jpivot.core;

public interface ModelInitializedListener {

    void modelInitialized(ModelInitializedEvent event);
}
