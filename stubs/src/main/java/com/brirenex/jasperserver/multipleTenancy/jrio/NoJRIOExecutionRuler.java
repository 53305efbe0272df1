/*
 * Stand-in for the host server's JRIO execution rules (com.brirenex.jasperserver.multipleTenancy.jrio), which decide
 * whether a scheduled report runs on a JRIO report server. No JRIO server runs with this program, so the rules
 * never send a report there.
 */
package com.brirenex.jasperserver.multipleTenancy.jrio;

public class NoJRIOExecutionRuler implements JRIOExecutionRuler {

    public boolean isJRIOExecutionEnabled() {
        return false;
    }

    public boolean runInJRIO(String reportUnitUri, ReportTenantOverride reportOverride) {
        return false;
    }
}
