/*
 * Stand-in for com.brirenex.jasperserver.dto.common.TimeString,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.dto.common;

/**
 * A time of day kept as its text form, e.g. "14:30:00+02:00".
 */
public class TimeString {
    private final String value;

    public TimeString(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    @com.fasterxml.jackson.annotation.JsonValue
    @Override
    public String toString() {
        return value;
    }
}
