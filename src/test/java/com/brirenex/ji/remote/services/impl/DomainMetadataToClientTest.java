/*
 * Starts the full web application context once for the class and closes it afterwards. The test
 * asks domainServicesService for the server-side metadata of the sample domain in English and
 * converts it with domainMetaDataConverter, without options. It then checks the shape of the
 * client tree: the levels under the root, the items of one level and the properties of one item.
 */
package com.brirenex.ji.remote.services.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.brirenex.jasperserver.dto.domain.DomainMetaData;
import com.brirenex.jasperserver.dto.domain.DomainMetaItem;
import com.brirenex.jasperserver.dto.domain.DomainMetaLevel;
import com.brirenex.ji.remote.converters.DomainMetaDataConverter;

import java.util.Locale;

import org.eclipse.jetty.servlet.ServletContextHandler;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.web.context.support.XmlWebApplicationContext;

/**
 * What GET /domains/{uri}/metadata answers, behind the licence check: the sample domain's metadata from the
 * program's domainServicesService, as the REST resource converts it with domainMetaDataConverter.
 */
public class DomainMetadataToClientTest {

    private static XmlWebApplicationContext program;

    @BeforeClass
    public static void start() {
        program = new XmlWebApplicationContext();
        program.setServletContext(new ServletContextHandler().getServletContext());
        program.setConfigLocation("file:src/main/webapp/WEB-INF/applicationContext.xml");
        program.refresh();
    }

    @AfterClass
    public static void stop() {
        program.close();
    }

    @Test
    public void metadataOfTheSampleDomainIsGivenAsLevelsAndItems() throws Exception {
        DomainServiceImpl service = program.getBean("domainServicesService", DomainServiceImpl.class);
        // The converter's second argument, the conversion options, is null.
        DomainMetaData metaData = program.getBean("domainMetaDataConverter", DomainMetaDataConverter.class)
                .toClient(service.domainMetaData("/domains/SampleDomain", Locale.ENGLISH), null);

        DomainMetaLevel root = metaData.getRootLevel();
        // There are three groups under the root, and the one at index 1 is products.
        assertEquals(3, root.getSubLevels().size());
        DomainMetaLevel products = root.getSubLevels().get(1);
        assertEquals("products", products.getId());
        // A level with no sub-levels gives null here, not an empty list.
        assertNull(products.getSubLevels());
        // The third item of products is its price, typed as BigDecimal in the JavaType property.
        DomainMetaItem price = products.getItems().get(2);
        assertEquals("product_price", price.getId());
        assertEquals("Price", price.getLabel());
        assertEquals("java.math.BigDecimal", price.getProperties().get("JavaType"));
    }
}
