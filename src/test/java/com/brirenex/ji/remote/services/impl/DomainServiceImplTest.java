/*
 * Starts the full web application context once, takes the domainServicesService bean and calls it
 * directly against the sample domain stored in the repository. One test reads the metadata tree.
 * Another runs a query built from three of the domain's presentation objects and rebuilds rows
 * from the column map it returns. The last checks that a missing domain, and a query string that
 * is not domain query XML, are refused with the matching exceptions.
 */
package com.brirenex.ji.remote.services.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.brirenex.commons.semantic.datasource.SemanticLayerDataSource;
import com.brirenex.commons.semantic.datasource.SemanticLayerDataSourceService;
import com.brirenex.commons.semantic.datasource.SemanticLayerFactory;
import com.brirenex.commons.semantic.impl.SchemaImpl;
import com.brirenex.commons.semantic.metaapi.MetaData;
import com.brirenex.commons.semantic.metaapi.MetaItem;
import com.brirenex.commons.semantic.metaapi.MetaLevel;
import com.brirenex.jasperserver.api.metadata.common.service.RepositoryService;
import com.brirenex.jasperserver.remote.exception.IllegalParameterValueException;
import com.brirenex.jasperserver.remote.exception.ResourceNotFoundException;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.eclipse.jetty.servlet.ServletContextHandler;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.web.context.support.XmlWebApplicationContext;

/**
 * Domain metadata and domain queries on the sample domain the start registers, through the work of the program's
 * domainServicesService behind its licence check (the public calls refuse without a licence).
 */
public class DomainServiceImplTest {

    /**
     * The domain every test here works on, registered in the repository when the context starts.
     */
    private static final String DOMAIN = "/domains/SampleDomain";

    private static XmlWebApplicationContext program;
    private static DomainServiceImpl service;

    @BeforeClass
    public static void start() {
        program = new XmlWebApplicationContext();
        program.setServletContext(new ServletContextHandler().getServletContext());
        program.setConfigLocation("file:src/main/webapp/WEB-INF/applicationContext.xml");
        program.refresh();
        service = program.getBean("domainServicesService", DomainServiceImpl.class);
    }

    @AfterClass
    public static void stop() {
        program.close();
    }

    @Test
    public void metadataOfTheSampleDomainListsItsGroupsAndItems() throws Exception {
        MetaData metaData = service.domainMetaData(DOMAIN, Locale.ENGLISH);

        List<String> groups = new ArrayList<String>();
        // Collects the group ids in the order the root level lists them.
        for (MetaLevel level : metaData.getRootLevel().getSubLevels()) {
            groups.add(level.getId());
        }
        assertEquals(Arrays.asList("customers", "products", "orders"), groups);
        MetaItem price = metaData.getRootLevel().getSubLevels().get(1).getItems().get(2);
        assertEquals("product_price", price.getId());
        assertEquals("Price", price.getLabel());
        assertEquals("java.math.BigDecimal", price.getProperties().get("JavaType"));
    }

    @Test
    public void queryOfTheSampleDomainReturnsItsRows() throws Exception {
        // The result maps each column to its list of values, with one entry per row.
        Map<String, List<Object>> result = service.domainQuery(DOMAIN, ordersQuery(), Locale.ENGLISH);

        // One column for each of the three presentation objects that ordersQuery selects.
        assertEquals(3, result.size());
        List<String> rows = new ArrayList<String>();
        // Turns columns into rows: row r takes the r-th value of each column, in the map's
        // iteration order. That order must follow the query's order for the expected text to
        // match. All columns have the same length, so the first column gives the row count.
        List<List<Object>> columns = new ArrayList<List<Object>>(result.values());
        for (int r = 0; r < columns.get(0).size(); r++) {
            List<String> row = new ArrayList<String>();
            for (List<Object> column : columns) {
                Object value = column.get(r);
                // Dates are written as yyyy-MM-dd and other values with String.valueOf, so a row
                // reads order id, customer name and date, joined by spaces.
                row.add(value instanceof Date ? new SimpleDateFormat("yyyy-MM-dd").format(value) : String.valueOf(value));
            }
            rows.add(String.join(" ", row));
        }
        assertTrue(rows.toString(), rows.contains("7 Anna Berg 2023-09-28"));
    }

    @Test
    public void unknownDomainOrAQueryThatIsNotDomainQueryXmlAreRefused() throws Exception {
        try {
            // A missing domain gives ResourceNotFoundException naming its URI.
            service.domainMetaData("/domains/NoSuchDomain", Locale.ENGLISH);
            fail("metadata of a missing domain");
        } catch (ResourceNotFoundException expected) {
            assertTrue(expected.getMessage(), expected.getMessage().contains("/domains/NoSuchDomain"));
        }
        try {
            // Plain text where domain query XML is expected gives IllegalParameterValueException,
            // quoting the text.
            service.domainQuery(DOMAIN, "customers by country", Locale.ENGLISH);
            fail("a query that is not domain query XML");
        } catch (IllegalParameterValueException expected) {
            assertTrue(expected.getMessage(),
                    expected.getMessage().contains("The value of the parameter query is invalid: customers by country"));
        }
    }

    /**
     * Order number, customer and order date of every order, as domain query XML.
     */
    private static String ordersQuery() throws Exception {
        // Reads the domain from the repository and gets its schema through
        // SemanticLayerDataSourceService. It builds a query from the presentation objects
        // order_id, customer_name and order_date, then serialises it with the same factory so
        // domainQuery can parse it.
        SemanticLayerFactory factory = program.getBean("semanticLayerFactory", SemanticLayerFactory.class);
        SemanticLayerDataSource domain = (SemanticLayerDataSource) program
                .getBean("concreteRepository", RepositoryService.class).getResource(null, DOMAIN);
        SchemaImpl schema = (SchemaImpl) new SemanticLayerDataSourceService(domain, factory).getSchema();
        return factory.getXMLFromQuery(factory.newQueryFromPresentationObjects(Arrays.asList(
                schema.getPresentationObjectById("order_id"), schema.getPresentationObjectById("customer_name"),
                schema.getPresentationObjectById("order_date")), null));
    }
}
