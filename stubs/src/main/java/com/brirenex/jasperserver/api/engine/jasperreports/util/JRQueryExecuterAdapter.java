/*
 * Stand-in for com.brirenex.jasperserver.api.engine.jasperreports.util.JRQueryExecuterAdapter,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.api.engine.jasperreports.util;

import java.util.Map;

import com.brirenex.jasperserver.api.metadata.common.domain.Query;

import org.apache.commons.collections.OrderedMap;

public class JRQueryExecuterAdapter {

    public static OrderedMap executeQuery(Query query, String keyColumn, String[] resultColumns, Map parameterValues) {
        throw new UnsupportedOperationException("JRQueryExecuterAdapter.executeQuery");
    }
}
