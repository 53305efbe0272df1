/*
 * Loads a JasperDesign for subclasses from a JRXML file stored in the repository at the URI held
 * in template. The repository is injected by bean name and can also be replaced through the
 * protected setter.
 */
package com.brirenex.ji.adhoc.service;

import com.brirenex.jasperserver.api.JSException;
import com.brirenex.jasperserver.api.common.util.StaticExecutionContextProvider;
import com.brirenex.jasperserver.api.metadata.common.domain.FileResourceData;
import com.brirenex.jasperserver.api.metadata.common.service.JSResourceNotFoundException;
import com.brirenex.jasperserver.api.metadata.common.service.RepositoryService;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import javax.annotation.Resource;

import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRRuntimeException;
import net.sf.jasperreports.engine.design.JasperDesign;
import net.sf.jasperreports.engine.xml.JRXmlLoader;

public abstract class RepositoryTemplateLoader {

    @Resource(name = "concreteRepository")
    protected RepositoryService repository;

    protected String template;

    /**
     * template must be set first, or a JSException with a message key is thrown. A missing
     * resource is rethrown with the template URI as its message argument. JRXML parse errors
     * become the unchecked JRRuntimeException. The execution context comes from the static
     * provider, not from the caller.
     */
    @SuppressWarnings("rawtypes")
    protected JasperDesign loadTemplate(Map properties) {
        JasperDesign jasperDesign = null;
        FileResourceData resourceData = null;
        if (template == null) {
            throw new JSException("jsexception.report.template.uri.not.specified", new Object[0]);
        }
        try {
            resourceData = repository.getResourceData(StaticExecutionContextProvider.getExecutionContext(), template);
        }
        catch (JSResourceNotFoundException jsRNFe) {
            throw new JSResourceNotFoundException("jsexception.report.template.not.found", new Object[]{template});
        }
        InputStream data = null;
        try {
            data = resourceData.getDataStream();

            jasperDesign = JRXmlLoader.load(data);

        }
        catch (JRException e) {
            throw new JRRuntimeException(e);
        }
        finally {
            // The stream is closed whether parsing succeeds or fails; a failure to close is
            // swallowed so it cannot hide the parse result or its exception.
            if (data != null) {
                try {
                    data.close();
                }
                catch (IOException e) {
                    // ignore failure to close the template stream
                }
            }
        }
        return jasperDesign;
    }

    public void setTemplate(String template) {
        this.template = template;
    }

    public String getTemplate() {
        return this.template;
    }

    /**
     * @return the repository
     */
    protected RepositoryService getRepository() {
        return repository;
    }

    /**
     * @param repository the repository to set
     */
    protected void setRepository(RepositoryService repository) {
        this.repository = repository;
    }
}
