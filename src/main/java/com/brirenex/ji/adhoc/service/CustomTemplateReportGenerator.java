/*
 * Lets a caller choose the report template per call. A "reportTemplatePath" entry in the
 * properties map overrides the template configured through setTemplate. The configured template is
 * kept for fallback. The class also holds a list of ReportGeneratorProperty items that is created
 * on first access.
 */
package com.brirenex.ji.adhoc.service;

import com.brirenex.ji.metadata.ReportGeneratorProperty;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.sf.jasperreports.engine.design.JasperDesign;

public class CustomTemplateReportGenerator extends SimpleReportGenerator 
{
	/**
	 * reportTemplatePath
	 */
	public static final String REPORT_TEMPLATE_PATH = "reportTemplatePath";
	
	private List<ReportGeneratorProperty> properties;
	
	public void setProperties(List<ReportGeneratorProperty> properties_)
	{
		this.properties = properties_;
	}

	private String defaultTemplate;
	
	/**
	 * The template is also kept in defaultTemplate, because loadTemplate overwrites the inherited
	 * template field on every call.
	 */
	public void setTemplate(String template)
	{
		super.setTemplate(template);
		defaultTemplate = template;
	}
	
	
	public List<ReportGeneratorProperty> getProperties()
	{
		if (this.properties == null) 
		{
			this.properties = new ArrayList<ReportGeneratorProperty>();
		}
		return this.properties;
	}
	
	/**
	 * Sets the template before delegating. A map with "reportTemplatePath" set to "a.jrxml" uses
	 * a.jrxml. A null map, a missing key or a null value falls back to defaultTemplate.
	 */
	protected JasperDesign loadTemplate(Map properties) 
	{
		if (properties != null && properties.containsKey(REPORT_TEMPLATE_PATH))
		{
			String property = (String) properties.get(REPORT_TEMPLATE_PATH);
			template = (property != null) ? property : defaultTemplate;
		}
		else
		{
			template = defaultTemplate;
		}

		return super.loadTemplate(properties);
	}
}
