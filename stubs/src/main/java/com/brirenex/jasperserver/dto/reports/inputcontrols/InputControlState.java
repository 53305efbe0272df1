/*
 * Stand-in for com.brirenex.jasperserver.dto.reports.inputcontrols.InputControlState,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.dto.reports.inputcontrols;

import java.util.List;

/**
 * The current state of an input control: a single value or a list of options.
 */
public class InputControlState {
    private String id;
    private String uri;
    private String value;
    private String error;
    private List<InputControlOption> options;

    public String getId() {
        return id;
    }

    public InputControlState setId(String id) {
        this.id = id;
        return this;
    }

    public String getUri() {
        return uri;
    }

    public InputControlState setUri(String uri) {
        this.uri = uri;
        return this;
    }

    public String getValue() {
        return value;
    }

    public InputControlState setValue(String value) {
        this.value = value;
        return this;
    }

    public String getError() {
        return error;
    }

    public InputControlState setError(String error) {
        this.error = error;
        return this;
    }

    public List<InputControlOption> getOptions() {
        return options;
    }

    public InputControlState setOptions(List<InputControlOption> options) {
        this.options = options;
        return this;
    }
}
