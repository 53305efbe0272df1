/*
 * Stand-in for com.brirenex.jasperserver.dto.reports.inputcontrols.ReportInputControl,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.dto.reports.inputcontrols;

public class ReportInputControl {
    private String id;
    private String label;
    private String uri;
    private InputControlState state;

    public String getId() {
        return id;
    }

    public ReportInputControl setId(String id) {
        this.id = id;
        return this;
    }

    public String getLabel() {
        return label;
    }

    public ReportInputControl setLabel(String label) {
        this.label = label;
        return this;
    }

    public String getUri() {
        return uri;
    }

    public ReportInputControl setUri(String uri) {
        this.uri = uri;
        return this;
    }

    public InputControlState getState() {
        return state;
    }

    public ReportInputControl setState(InputControlState state) {
        this.state = state;
        return this;
    }
}
