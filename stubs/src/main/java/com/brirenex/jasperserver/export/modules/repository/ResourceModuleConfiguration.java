/*
 * Stand-in for com.brirenex.jasperserver.export.modules.repository.ResourceModuleConfiguration,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.export.modules.repository;

import com.brirenex.jasperserver.api.metadata.common.domain.Resource;
import com.brirenex.jasperserver.api.metadata.common.service.RepositoryService;
import com.brirenex.jasperserver.api.metadata.jasperreports.domain.ReportUnit;
import com.brirenex.jasperserver.export.io.ObjectSerializer;
import com.brirenex.jasperserver.export.io.XmlObjectSerializer;
import com.brirenex.jasperserver.export.modules.common.DefaultReportParametersTranslator;
import com.brirenex.jasperserver.export.modules.repository.beans.ReportUnitBean;
import com.brirenex.jasperserver.export.modules.repository.beans.ResourceBean;
import com.brirenex.jasperserver.export.modules.repository.beans.ResourceObjectBean;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Settings shared by the repository export and import modules.
 */
public class ResourceModuleConfiguration {

    private RepositoryService repository;
    private DefaultReportParametersTranslator reportParametersTranslator;
    private final Map<Class<?>, Class<? extends ResourceBean>> resourceBeans = new LinkedHashMap<Class<?>, Class<? extends ResourceBean>>();
    private final XmlObjectSerializer serializer = new XmlObjectSerializer();

    {
        resourceBeans.put(ReportUnit.class, ReportUnitBean.class);
        serializer.setAllowedTypes(Collections.singletonList("com.brirenex.**"));
    }

    /**
     * Resources of each type (its subtypes included) are exported through beans of the class it is mapped to.
     */
    public void addResourceBeans(Map<Class<?>, Class<? extends ResourceBean>> beanClasses) {
        resourceBeans.putAll(beanClasses);
    }

    /**
     * The bean class of the most specific type the resource is of; a resource of none has its resource written as
     * it is.
     */
    public Class<? extends ResourceBean> getResourceBeanClass(Resource resource) {
        Class<?> found = null;
        for (Class<?> type : resourceBeans.keySet()) {
            if (type.isInstance(resource) && (found == null || found.isAssignableFrom(type))) {
                found = type;
            }
        }
        return found == null ? ResourceObjectBean.class : resourceBeans.get(found);
    }

    /** Writes the resource beans to XML and reads them back. */
    public ObjectSerializer getSerializer() {
        return serializer;
    }

    public RepositoryService getRepository() {
        return repository;
    }

    public void setRepository(RepositoryService repository) {
        this.repository = repository;
    }

    public DefaultReportParametersTranslator getReportParametersTranslator() {
        return reportParametersTranslator;
    }

    public void setReportParametersTranslator(DefaultReportParametersTranslator reportParametersTranslator) {
        this.reportParametersTranslator = reportParametersTranslator;
    }
}
