/*
 * Stand-in for com.brirenex.jasperserver.api.common.domain.ExecutionContext,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.api.common.domain;

import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public interface ExecutionContext {

    Locale getLocale();

    TimeZone getTimeZone();

    List getAttributes();

    void setAttributes(List attributes);
}
