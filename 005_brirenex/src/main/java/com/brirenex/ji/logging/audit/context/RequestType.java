/*
 * Sources an audit event can be tagged with; a thread with no value counts as INTERNAL.
 */
package com.brirenex.ji.logging.audit.context;

public enum RequestType {
    WEB_SERVICES, GUI, INTERNAL
}
