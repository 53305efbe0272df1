/*
 * Stand-in for com.brirenex.jasperserver.api.search.BasicTransformerFactory,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.api.search;

import com.brirenex.jasperserver.api.JSException;
import com.brirenex.jasperserver.api.metadata.common.domain.Resource;
import com.brirenex.jasperserver.api.metadata.common.domain.ResourceLookup;
import com.brirenex.jasperserver.api.metadata.common.domain.client.ResourceLookupImpl;

import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.Map;

/**
 * Turns found resources into lookups: of the class configured for the resource type (built from the resource;
 * report options by default), else a plain lookup with the resource's common fields.
 */
public class BasicTransformerFactory implements TransformerFactory {

    private Map<String, String> lookupClasses = new HashMap<String, String>();

    public BasicTransformerFactory() {
        lookupClasses.put("com.brirenex.ji.report.options.metadata.ReportOptions",
                "com.brirenex.ji.report.options.metadata.ReportOptionsLookupImpl");
    }

    public void setLookupClasses(Map<String, String> lookupClasses) {
        this.lookupClasses = lookupClasses;
    }

    public ResourceLookup transform(Resource resource) {
        String lookupClass = lookupClasses.get(resource.getResourceType());
        if (lookupClass != null) {
            try {
                for (Constructor<?> constructor : Class.forName(lookupClass).getConstructors()) {
                    if (constructor.getParameterCount() == 1 && constructor.getParameterTypes()[0].isInstance(resource)) {
                        return (ResourceLookup) constructor.newInstance(resource);
                    }
                }
            } catch (ReflectiveOperationException e) {
                throw new JSException("jsexception.search.lookup.class", e);
            }
        }
        ResourceLookupImpl lookup = new ResourceLookupImpl();
        lookup.setName(resource.getName());
        lookup.setLabel(resource.getLabel());
        lookup.setDescription(resource.getDescription());
        lookup.setParentFolder(resource.getParentFolder());
        lookup.setResourceType(resource.getResourceType());
        lookup.setCreationDate(resource.getCreationDate());
        lookup.setUpdateDate(resource.getUpdateDate());
        lookup.setVersion(resource.getVersion());
        return lookup;
    }
}
