/*
 * Describes saved report options for the repository web service. It records the referenced
 * report's URI and packs the stored input values into one PROP_VALUES property tree. Single values
 * become direct children keyed by input name. Collections become a nested property whose children
 * are numbered from 1. The handler writes nothing back when an update arrives.
 */
package com.brirenex.ji.ws.axis2.handlers;

import com.brirenex.jasperserver.api.metadata.common.domain.Resource;
import com.brirenex.jasperserver.api.metadata.xml.domain.impl.ResourceDescriptor;
import com.brirenex.jasperserver.api.metadata.xml.domain.impl.ResourceProperty;
import com.brirenex.jasperserver.ws.axis2.RepositoryHelper;
import com.brirenex.jasperserver.ws.axis2.RepositoryServiceContext;
import com.brirenex.jasperserver.ws.axis2.WSException;
import com.brirenex.jasperserver.ws.axis2.repository.RepositoryResourceHandler;
import com.brirenex.ji.report.options.metadata.ReportOptions;

import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

public class ReportOptionsHandler extends RepositoryResourceHandler {

    public Class getResourceType() {
        return ReportOptions.class;
    }

    protected void doDescribe(Resource resource, ResourceDescriptor descriptor, Map arguments, RepositoryServiceContext serviceContext) {
        ReportOptions reportOptions = (ReportOptions) resource;

        descriptor.setWsType("ReportOptionsResource");
        // Options carry no file data and are not a reference, so both flags are cleared.
        descriptor.setHasData(false);
        descriptor.setIsReference(false);
        descriptor.setResourceProperty("PROP_RU_URI", reportOptions.getReport().getReferenceURI());

        Map map = reportOptions.getInputValues();
        Iterator iterator = map.keySet().iterator();

        ResourceProperty valuesRp = new ResourceProperty("PROP_VALUES");
        RepositoryHelper repositoryHelper = serviceContext.getRepositoryHelper();
        
        // Each input value is turned into text by the repository helper, so the value format
        // follows that helper.
        while (iterator.hasNext()) {
            String key = "" + iterator.next();
            Object value = map.get(key);
            // Null input values are skipped, so an input with no value has no child under
            // PROP_VALUES.
            if (value != null) {
                if (value instanceof Collection) {
                    Collection collection = (Collection) value;
                    Iterator iterator2 = collection.iterator();
                    ResourceProperty collectionRp = new ResourceProperty(key);
                    // The counter is bumped before use, so the children are named "1", "2", …;
                    // e.g. country=[US, CA] yields country{1=US, 2=CA}.
                    int i = 0;
                    while (iterator2.hasNext()) {
                        i++;
                        String s = repositoryHelper.valueToString(iterator2.next());
                        collectionRp.getProperties().add(new ResourceProperty("" + i, s));
                    }
                    valuesRp.getProperties().add(collectionRp);
                } else {
                    String s = repositoryHelper.valueToString(value);
                    valuesRp.getProperties().add(new ResourceProperty(key, s));
                }
            }
        }

        // The value tree is added only after the loop, so it is present even when the map is
        // empty, just with no children.
        descriptor.getProperties().add(valuesRp);
    }

    protected void updateResource(Resource resource, ResourceDescriptor descriptor, RepositoryServiceContext serviceContext) throws WSException {
    }
}
