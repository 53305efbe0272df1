/*
 * Stand-in for com.brirenex.jasperserver.remote.utils.AuditHelper,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.remote.utils;

import com.brirenex.jasperserver.remote.helpers.JacksonMapperProvider;
import com.fasterxml.jackson.core.JsonProcessingException;

public class AuditHelper {

    public static String convertObjectToJSON(Object object) {
        try {
            return JacksonMapperProvider.getObjectMapper().writeValueAsString(object);
        } catch (JsonProcessingException e) {
            return String.valueOf(object);
        }
    }
}
