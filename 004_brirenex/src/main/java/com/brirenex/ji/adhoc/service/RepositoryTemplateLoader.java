/*
 * Provides subclasses with loadTemplate, which reads the JRXML stored at the configured template
 * URI from the repository and parses it into a JasperDesign. The repository is injected by the
 * "concreteRepository" resource name or through the protected setter. setTemplate must be called
 * before loading.
 */
package com.brirenex.ji.adhoc.service;

import com.brirenex.jasperserver.api.JSException;
import com.brirenex.jasperserver.api.metadata.common.domain.FileResourceData;
import com.brirenex.jasperserver.api.metadata.common.service.JSResourceNotFoundException;
import com.brirenex.jasperserver.api.metadata.common.service.RepositoryService;
import com.brirenex.jasperserver.war.common.JasperServerUtil;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import javax.annotation.Resource;

import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRRuntimeException;
import net.sf.jasperreports.engine.design.JasperDesign;
import net.sf.jasperreports.engine.xml.JRXmlLoader;

/**
 * Base class for jasper design loaders which can load jrxml design stored in repository.
 *
 */
public abstract class RepositoryTemplateLoader {

    /**
     * Filled by name-based resource injection; subclasses may also replace it through
     * setRepository.
     */
    @Resource(name="concreteRepository")
    protected RepositoryService repository;

    /**
     * Repository URI of the JRXML resource; null makes loadTemplate throw.
     */
    protected String template;

    /**
     * Subclasses should call this method to load design from repository.
     */
    protected JasperDesign loadTemplate(Map properties) {
        JasperDesign jasperDesign = null;
        FileResourceData resourceData = null;

        if(this.template == null)
            throw new JSException("jsexception.report.template.uri.not.specified", new Object[0]);

        try {
            // The execution context comes from JasperServerUtil, not from the caller.
            resourceData = repository.getResourceData(JasperServerUtil.getExecutionContext(), template);
        } catch (JSResourceNotFoundException e) {
            // The not-found error is replaced with one whose message key takes the template URI as
            // its argument.
            throw new JSResourceNotFoundException("jsexception.report.template.not.found",
                    new Object[]{template});
        }
        // Declared outside the try so that the finally block can close it.
        InputStream data = null;
        try {
            data = resourceData.getDataStream();

            // A parse failure is rethrown unchecked as JRRuntimeException.
            jasperDesign = JRXmlLoader.load(data);
        } catch (JRException e) {
            throw new JRRuntimeException(e);
        } finally {
            // The stream is null when getDataStream fails before assignment; a failure to close is
            // ignored so that it cannot hide the load result.
            if (data != null) {
                try {
                    data.close();
                } catch (IOException e) {
                    // ignore failure to close the template stream
                }
            }
        }

        return jasperDesign;
    }

    /**
     * URI of jrxml design resource in repository.
     *
     * @param template uri of resource in repository.
     */
    public void setTemplate(String template) {
        this.template = template;
    }

    public String getTemplate() {
        return template;
    }

    protected RepositoryService getRepository() {
        return repository;
    }

    protected void setRepository(RepositoryService repository) {
        this.repository = repository;
    }
}
