package com.brirenex.ji.war.action.cascade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.brirenex.commons.semantic.datasource.SemanticLayerDataSource;
import com.brirenex.commons.semantic.datasource.SemanticLayerFactory;
import com.brirenex.commons.semantic.impl.QueryImpl;
import com.brirenex.commons.semantic.impl.SchemaImpl;
import com.brirenex.jasperserver.api.engine.common.service.EngineService;
import com.brirenex.jasperserver.api.metadata.common.service.RepositoryService;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.springframework.context.support.ClassPathXmlApplicationContext;
import org.springframework.context.support.PropertySourcesPlaceholderConfigurer;
import org.springframework.core.io.ClassPathResource;

/**
 * The parameters of domain queries in input-control cascades, over the sample domain the start registers.
 */
public class DomainFilterResolverTest {

    private ClassPathXmlApplicationContext context;
    private DomainFilterResolver resolver;
    private SchemaImpl schema;
    private String query;

    @Before
    public void setUp() throws Exception {
        context = new ClassPathXmlApplicationContext(new String[] {"applicationContext-host.xml",
                "applicationContext-host-datasources.xml", "applicationContext-host-queryexec.xml", "applicationContext-003.xml", "applicationContext-sample.xml"}, false);
        PropertySourcesPlaceholderConfigurer settings = new PropertySourcesPlaceholderConfigurer();
        settings.setLocation(new ClassPathResource("ji.properties"));
        context.addBeanFactoryPostProcessor(settings);
        context.refresh();
        SemanticLayerFactory factory = context.getBean("semanticLayerFactory", SemanticLayerFactory.class);
        resolver = new DomainFilterResolver();
        resolver.setSemanticLayerFactory(factory);

        SemanticLayerDataSource domain = (SemanticLayerDataSource) context.getBean("concreteRepository", RepositoryService.class)
                .getResource(null, "/domains/SampleDomain");
        Map<String, Object> values = new HashMap<String, Object>();
        context.getBean("engineService", EngineService.class).createDataSourceService(domain).setReportParameterValues(values);
        schema = (SchemaImpl) values.get("slSchema");
        QueryImpl domainQuery = (QueryImpl) factory.newQueryFromPresentationObjects(Arrays.asList(
                schema.getPresentationObjectById("order_id"), schema.getPresentationObjectById("customer_name")), null);
        domainQuery.setQueryFilterString("customers.customer_country == country");
        query = factory.getXMLFromQuery(domainQuery);
    }

    @After
    public void tearDown() {
        context.close();
    }

    @Test
    public void domainQueryParametersAreTheFilterReferencesTheSchemaCannotResolve() {
        Map<String, Object> provided = new HashMap<String, Object>();
        provided.put("slSchema", schema);

        assertEquals(new LinkedHashSet<String>(Collections.singletonList("country")), resolver.getParameterNames(query, provided));
        assertTrue(resolver.hasParameters(query, provided));
    }

    @Test
    public void resolvingNeedsEveryParameterOfTheDomainQuery() {
        Map<String, Object> provided = new HashMap<String, Object>();
        provided.put("slSchema", schema);
        assertNull(resolver.resolveParameters(query, provided));

        provided.put("country", "Norway");
        assertEquals(Collections.singletonMap("country", "Norway"), resolver.resolveParameters(query, provided));
    }

    @Test
    public void otherQueriesAreLeftToTheReportQueryRules() {
        String sql = "select * from orders where customer_id = $P{customer}";

        assertEquals(new LinkedHashSet<String>(Collections.singletonList("customer")), resolver.getParameterNames(sql, null));
        assertFalse(resolver.hasParameters("select * from orders", null));
        assertTrue(resolver.getParameterNames("", null).isEmpty());
    }
}
