package com.brirenex.ji.metadata;

import java.io.Serializable;

/**
 * A property a report generator accepts, such as the template path: its name, the label shown
 * for it, and the value used when none is given.
 */
public class ReportGeneratorProperty implements Serializable {
	private static final long serialVersionUID = 1L;

	private String name;
	private String label;
	private String defaultValue;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public String getDefaultValue() {
		return defaultValue;
	}

	public void setDefaultValue(String defaultValue) {
		this.defaultValue = defaultValue;
	}
}
