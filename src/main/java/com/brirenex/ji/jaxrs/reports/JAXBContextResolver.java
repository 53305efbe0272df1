/*
 * Gives Jersey a JSON-configured JAXB context for ReportGeneratorList only, with the root element
 * unwrapped and the generatorList field always written as a JSON array, even with a single
 * element. For any other type it returns null, leaving serialization to the default handling.
 */
package com.brirenex.ji.jaxrs.reports;

import com.sun.jersey.api.json.JSONConfiguration;
import com.sun.jersey.api.json.JSONJAXBContext;

import javax.ws.rs.ext.ContextResolver;
import javax.xml.bind.JAXBContext;

public class JAXBContextResolver implements ContextResolver {
    private JAXBContext context;

    public JAXBContextResolver() throws Exception {
        JSONConfiguration.MappedBuilder builder = JSONConfiguration.mapped();
        builder.arrays(new String[]{"generatorList"});
        builder.rootUnwrapping(true);

        this.context = new JSONJAXBContext(builder.build(), new Class[]{ReportGeneratorList.class});
    }

    public JAXBContext getContext(Class objectType) {
        return ReportGeneratorList.class.equals(objectType) ? this.context : null;
    }
}
