package com.brirenex.ji.metadata;

import java.io.Serializable;
import java.util.List;

/**
 * A report generator as the designer and the REST service show it: id, localized label and the
 * properties it accepts.
 */
public class ReportGeneratorMetadata implements Serializable {
	private static final long serialVersionUID = 1L;

	private String id;
	private String label;
	private List<ReportGeneratorProperty> properties;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public List<ReportGeneratorProperty> getProperties() {
		return properties;
	}

	public void setProperties(List<ReportGeneratorProperty> properties) {
		this.properties = properties;
	}
}
