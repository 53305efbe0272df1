/*
 * Stand-in for com.brirenex.jasperserver.api.engine.jasperreports.util.CustomDataSourceDefinition,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.api.engine.jasperreports.util;

import java.util.Map;

public class CustomDataSourceDefinition {

    private Map<String, String> queryExecuterMap;

    public Map<String, String> getQueryExecuterMap() {
        return queryExecuterMap;
    }

    public void setQueryExecuterMap(Map<String, String> queryExecuterMap) {
        this.queryExecuterMap = queryExecuterMap;
    }
}
