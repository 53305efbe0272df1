/*
 * Stand-in for com.brirenex.jasperserver.api.logging.audit.domain.AuditEventType,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.api.logging.audit.domain;

/**
 * Audit event types; toString gives the name events are created and configured under.
 */
public enum AuditEventType {
    LOGIN("login"),
    LOGOUT("logout"),
    RUN_REPORT("runReport"),
    AD_HOC_EDITING("adHocEditing"),
    OLAP_VIEW("olapView"),
    QUERY_EXECUTING("queryExecuting"),
    IMPORT("import"),
    EXPORT("export"),
    CREATE_ORG("createOrg"),
    UPDATE_ORG("updateOrg"),
    DELETE_ORG("deleteOrg"),
    UPDATE_GENERAL_SETTINGS("updateGeneralSettings");

    private final String name;

    AuditEventType(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
