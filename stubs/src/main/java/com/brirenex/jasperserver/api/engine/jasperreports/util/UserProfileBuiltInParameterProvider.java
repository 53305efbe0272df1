/*
 * Stand-in for com.brirenex.jasperserver.api.engine.jasperreports.util.UserProfileBuiltInParameterProvider,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.api.engine.jasperreports.util;

public class UserProfileBuiltInParameterProvider {

    public enum Parameter {
        LOGGED_IN_USER,
        ATTRIBUTE,
        LOGGED_IN_TENANT_ATTRIBUTE,
        SERVER_ATTRIBUTE;

        /**
         * The report parameter name: the constant's words in camel case.
         */
        public String getName() {
            StringBuilder name = new StringBuilder();
            for (String word : name().split("_")) {
                name.append(word.charAt(0)).append(word.substring(1).toLowerCase());
            }
            return name.toString();
        }
    }
}
