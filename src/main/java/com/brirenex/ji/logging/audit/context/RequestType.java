/*
 * The three request kinds that a RequestTypeListener stores and reports.
 */
package com.brirenex.ji.logging.audit.context;

public enum RequestType {
    WEB_SERVICES,
    GUI,
    INTERNAL
}
