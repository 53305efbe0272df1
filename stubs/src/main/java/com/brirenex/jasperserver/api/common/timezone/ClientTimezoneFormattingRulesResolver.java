/*
 * Stand-in for com.brirenex.jasperserver.api.common.timezone.ClientTimezoneFormattingRulesResolver,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.api.common.timezone;

public interface ClientTimezoneFormattingRulesResolver {

    boolean isApplyClientTimezone(Object value);

    boolean isApplyClientTimezone(String className);

    boolean isApplyClientTimezone(Class valueClass);
}
