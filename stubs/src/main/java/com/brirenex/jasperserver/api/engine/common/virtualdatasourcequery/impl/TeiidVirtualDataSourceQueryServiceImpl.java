/*
 * Stand-in for com.brirenex.jasperserver.api.engine.common.virtualdatasourcequery.impl.TeiidVirtualDataSourceQueryServiceImpl,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.api.engine.common.virtualdatasourcequery.impl;

public class TeiidVirtualDataSourceQueryServiceImpl {

    /**
     * The stand-in host builds no virtual data sources, so it keeps none cached: clearing the cache leaves
     * nothing behind and succeeds.
     */
    public void clearVDSCache() {
    }
}
