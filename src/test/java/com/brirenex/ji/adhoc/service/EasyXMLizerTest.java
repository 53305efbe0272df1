/*
 * A view is saved through the XML-storing repository, then its raw stateXML child is read back
 * through the concrete repository to check it holds the state as text. Reading the view back
 * through the XML-storing repository then returns a state whose group and measure match the ones
 * newView set.
 */
package com.brirenex.ji.adhoc.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.brirenex.jasperserver.api.metadata.common.service.RepositoryService;
import com.brirenex.ji.adhoc.AdhocContext;
import com.brirenex.ji.adhoc.AdhocDataView;
import com.brirenex.ji.adhoc.AdhocUnifiedState;

import org.junit.Test;
import org.springframework.context.ApplicationContext;

/**
 * A view saved through the repository that keeps its state as XML: the state is its stateXML child, and is read back.
 */
public class EasyXMLizerTest {

    @Test
    public void stateIsStoredAsTheStateXmlChildAndReadBack() throws Exception {
        ApplicationContext context = AdhocContext.get();
        // This repository writes the state out as XML, while the concrete repository below reads
        // the stored data unchanged.
        RepositoryService repository = context.getBean("easyXMLizedRepository", RepositoryService.class);
        repository.saveResource(null, AdhocDataViewServiceTest.newView(context, "XmlView"));

        String xml = new String(context.getBean("concreteRepository", RepositoryService.class)
                .getResourceData(null, "/public/adhoc/XmlView_files/stateXML").getData(), "UTF-8");
        assertTrue(xml.contains("customer_country"));
        AdhocDataView view = (AdhocDataView) repository.getResource(null, "/public/adhoc/XmlView");
        AdhocUnifiedState state = (AdhocUnifiedState) view.getAdhocState();
        // The reloaded view keeps stateXML as a local resource next to the parsed state.
        assertNotNull(view.getResourceLocal("stateXML"));
        assertEquals("customer_country", state.getGroup(0).getFieldName());
        assertEquals("order_quantity", state.getMeasure(0).getFieldName());
    }
}
