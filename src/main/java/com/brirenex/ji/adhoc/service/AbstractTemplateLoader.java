package com.brirenex.ji.adhoc.service;

import java.io.IOException;
import java.util.Map;

import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRRuntimeException;
import net.sf.jasperreports.engine.design.JasperDesign;
import net.sf.jasperreports.engine.xml.JRXmlLoader;

import org.springframework.context.ResourceLoaderAware;
import org.springframework.core.io.Resource;
import org.springframework.core.io.ResourceLoader;

/**
 * Responsible for loading the template into memory, and keeping a reference to the loaded template.
 * 
 */
public abstract class AbstractTemplateLoader implements ResourceLoaderAware {

	/**
	 * Both the loader and the template location must be set before loadTemplate is called; a null
	 * loader fails with a NullPointerException.
	 */
	private ResourceLoader resourceLoader;
	protected String template;
	
	/**
	 * Loads the template and returns the loaded <code>JasperDesign</code> object.
	 * If the template cannot be loaded, a <code>JRRuntimeException</code> is thrown.
	 * 
	 * @return the <code>JasperDesign</code> object
	 */
	protected JasperDesign loadTemplate()
	{		
		JasperDesign jasperDesign = null;
		// The template string is resolved through the injected ResourceLoader, so its prefix and
		// base follow that loader's rules.
		Resource resource = getResourceLoader().getResource(template);
		try {
			// getFile needs a resource that exists as a file on disk; one that cannot be resolved
			// that way raises an IOException.
			jasperDesign = JRXmlLoader.load(resource.getFile());
		} catch (IOException e) {
			// Both checked failures are wrapped in the unchecked JRRuntimeException, so callers
			// need no throws clause.
			throw new JRRuntimeException(e);
		} catch (JRException e) {
			throw new JRRuntimeException(e);
		}
		
		return jasperDesign;
	}

	/**
	 * Sets the <code>ResourceLoader</code> implementation helping us to load an resource.
	 */
	public void setResourceLoader(ResourceLoader resourceLoader) {
		this.resourceLoader = resourceLoader;
	}

	/**
	 * Returns the <code>ResourceLoader</code> object helping us to load the file. 
	 */
	public ResourceLoader getResourceLoader() {
		return resourceLoader;
	}

	/**
	 * Specifies the template resource that will be loaded. 
	 *  
	 * @param template the template resource that will be loaded
	 */
	public void setTemplate(String template) {
		this.template = template;
	}

	/**
	 * Returns the name of the template that will be loaded.
	 */
	public String getTemplate() {
		return template;
	}

	/**
	 * Loads the template for one generation request. The request properties do not change the
	 * template here; subclasses may pick another template from them.
	 */
	protected JasperDesign loadTemplate(Map properties)
	{
		return loadTemplate();
	}
}
