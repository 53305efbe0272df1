package com.brirenex.ji.adhoc.service;

import com.brirenex.ji.metadata.ReportGeneratorProperty;

import java.util.Collections;
import java.util.List;

/**
 * An abstract implementation of AdhocReportGenerator. It allows to configure report template
 * to base generated report by
 * 
 */
public abstract class TemplateAwareReportGenerator extends AbstractTemplateLoader implements AdhocReportGenerator {

	private String id;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	/**
	 * A plain template generator offers no properties of its own.
	 */
	public List<ReportGeneratorProperty> getProperties() {
		return Collections.emptyList();
	}
}
