/*
 * Stand-in for com.brirenex.jasperserver.dto.reports.inputcontrols.InputControlOption,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.dto.reports.inputcontrols;

/**
 * One option of an input control: value, label and whether it is selected.
 */
public class InputControlOption {
    private String value;
    private String label;
    private Boolean selected;

    public InputControlOption() {
    }

    public InputControlOption(String value, String label, Boolean selected) {
        this.value = value;
        this.label = label;
        this.selected = selected;
    }

    public String getValue() {
        return value;
    }

    public InputControlOption setValue(String value) {
        this.value = value;
        return this;
    }

    public String getLabel() {
        return label;
    }

    public InputControlOption setLabel(String label) {
        this.label = label;
        return this;
    }

    public Boolean isSelected() {
        return selected;
    }

    public InputControlOption setSelected(Boolean selected) {
        this.selected = selected;
        return this;
    }

    public boolean hasSelected() {
        return Boolean.TRUE.equals(selected);
    }
}
