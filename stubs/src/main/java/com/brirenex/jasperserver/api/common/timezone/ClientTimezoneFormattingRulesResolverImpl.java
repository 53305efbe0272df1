/*
 * Stand-in for the host server's resolver of client time zone formatting rules (com.brirenex.jasperserver),
 * bean clientTimezoneFormattingRulesResolver: whether a value of a type is shown in the client's time zone.
 * Only the members that the parts call.
 */
package com.brirenex.jasperserver.api.common.timezone;

import java.util.Map;

public class ClientTimezoneFormattingRulesResolverImpl implements ClientTimezoneFormattingRulesResolver {

    private Map<String, Boolean> applyClientTimezoneFormatting;

    public boolean isApplyClientTimezone(Object value) {
        return value != null && isApplyClientTimezone(value.getClass());
    }

    public boolean isApplyClientTimezone(String className) {
        return className != null && Boolean.TRUE.equals(applyClientTimezoneFormatting.get(className));
    }

    public boolean isApplyClientTimezone(Class valueClass) {
        return valueClass != null && isApplyClientTimezone(valueClass.getName());
    }

    public void setApplyClientTimezoneFormatting(Map<String, Boolean> applyClientTimezoneFormatting) {
        this.applyClientTimezoneFormatting = applyClientTimezoneFormatting;
    }
}
