/*
 * Stand-in for com.brirenex.jasperserver.core.util.JSONUtil,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.core.util;

import com.fasterxml.jackson.databind.node.ObjectNode;

public class JSONUtil {

    public static String toJSON(ObjectNode node) {
        return node.toString();
    }

    /**
     * JSON text of a map, list or bean.
     */
    public static String toJSON(Object value) {
        try {
            return new com.fasterxml.jackson.databind.ObjectMapper().writeValueAsString(value);
        } catch (com.fasterxml.jackson.core.JsonProcessingException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
