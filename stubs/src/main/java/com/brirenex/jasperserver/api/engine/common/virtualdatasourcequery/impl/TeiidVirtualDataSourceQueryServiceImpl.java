/*
 * Stand-in for com.brirenex.jasperserver.api.engine.common.virtualdatasourcequery.impl.TeiidVirtualDataSourceQueryServiceImpl,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.api.engine.common.virtualdatasourcequery.impl;

public class TeiidVirtualDataSourceQueryServiceImpl {

    public void clearVDSCache() {
        throw new UnsupportedOperationException("TeiidVirtualDataSourceQueryServiceImpl.clearVDSCache");
    }
}
