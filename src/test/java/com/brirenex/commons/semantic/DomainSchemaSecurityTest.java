/*
 * Builds a Spring context from five host and sample context files per test, then checks two things
 * against the registered sample domain. One is that its schema XML survives a parse and write
 * unchanged. The other is that a security file saved beside the domain limits the order rows a
 * query returns, depending on the user in the thread's security context. The helper orderRowsAs
 * carries a query through the host's parameter setup and the JasperReports query executer
 * registered for the "domain" language, then returns the rows as sorted strings.
 */
package com.brirenex.commons.semantic;

import static org.junit.Assert.assertEquals;

import com.brirenex.commons.semantic.datasource.SemanticLayerDataSource;
import com.brirenex.commons.semantic.datasource.SemanticLayerFactory;
import com.brirenex.commons.semantic.impl.QueryImpl;
import com.brirenex.commons.semantic.impl.ResourceAccessGrantImpl;
import com.brirenex.commons.semantic.impl.ResourceAccessGrantListImpl;
import com.brirenex.commons.semantic.impl.SchemaImpl;
import com.brirenex.commons.semantic.impl.SecurityDefinitionImpl;
import com.brirenex.commons.semantic.util.GoverningUtil;
import com.brirenex.jasperserver.api.engine.common.service.EngineService;
import com.brirenex.jasperserver.api.metadata.common.domain.client.FileResourceImpl;
import com.brirenex.jasperserver.api.metadata.common.service.RepositoryService;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.sf.jasperreports.engine.DefaultJasperReportsContext;
import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.JRValueParameter;
import net.sf.jasperreports.engine.design.JRDesignDataset;
import net.sf.jasperreports.engine.design.JRDesignField;
import net.sf.jasperreports.engine.design.JRDesignQuery;
import net.sf.jasperreports.engine.query.JRQueryExecuter;
import net.sf.jasperreports.engine.util.JRQueryExecuterUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.springframework.context.support.ClassPathXmlApplicationContext;
import org.springframework.context.support.PropertySourcesPlaceholderConfigurer;
import org.springframework.core.io.ClassPathResource;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.util.StreamUtils;

/**
 * The domain schema XML read and written through the semantic layer, and the row-level security of
 * a domain security file, whose grants a Groovy principal expression selects per user.
 */
public class DomainSchemaSecurityTest {

    /**
     * Built anew for each test, so a security file saved by one test is gone when the next test
     * starts.
     */
    private ClassPathXmlApplicationContext context;
    private RepositoryService repository;
    private SemanticLayerFactory factory;

    @Before
    public void setUp() {
        // The false flag holds off the refresh until the placeholder configurer is added.
        // Otherwise the placeholders in the context files could not be resolved from
        // ji.properties.
        context = new ClassPathXmlApplicationContext(new String[] {"applicationContext-host.xml",
                "applicationContext-host-datasources.xml", "applicationContext-host-queryexec.xml", "applicationContext-003.xml", "applicationContext-sample.xml"}, false);
        PropertySourcesPlaceholderConfigurer settings = new PropertySourcesPlaceholderConfigurer();
        settings.setLocation(new ClassPathResource("ji.properties"));
        context.addBeanFactoryPostProcessor(settings);
        context.refresh();
        repository = context.getBean("concreteRepository", RepositoryService.class);
        factory = context.getBean("semanticLayerFactory", SemanticLayerFactory.class);
    }

    @After
    public void tearDown() {
        // orderRowsAs puts an authentication on the thread. Clearing it keeps that user from
        // carrying over into later tests that run on the same thread.
        SecurityContextHolder.clearContext();
        context.close();
    }

    @Test
    public void sampleDomainSchemaReadAndWrittenReadsBackTheSame() throws Exception {
        String xml = StreamUtils.copyToString(new ClassPathResource("sample/sample-domain.xml").getInputStream(), StandardCharsets.UTF_8);
        Schema schema = factory.getSchemaFromXML(xml);
        String written = factory.getXMLFromSchema(schema);
        // Writing, reading back and writing again must give the same text, so the writer's output
        // is stable after one pass.
        assertEquals(written, factory.getXMLFromSchema(factory.getSchemaFromXML(written)));
        // The sample file must already be in the writer's form, with only leading and trailing
        // whitespace allowed to differ.
        assertEquals(xml.trim(), written.trim());
        // Item groups keep the order of the file; ids casts each element to PresentationObject.
        assertEquals(Arrays.asList("customers", "products", "orders"), ids(((SchemaImpl) schema).getItemGroups()));
    }

    @Test
    public void rowSecurityFiltersTheRowsOfTheUserItNames() throws Exception {
        // The grant's principal expression is a Groovy test against the current authentication's
        // name. Its filter uses table and column names such as CUSTOMERS.COUNTRY, not item ids.
        ResourceAccessGrantImpl grant = new ResourceAccessGrantImpl();
        grant.setId("norwayOnly");
        grant.setPrincipalExpression("org.springframework.security.core.context.SecurityContextHolder.context.authentication.name == 'joeuser'");
        grant.setFilterExpression("CUSTOMERS.COUNTRY == 'Norway'");
        ResourceAccessGrantListImpl grants = new ResourceAccessGrantListImpl();
        grants.setId("joinGrants");
        grants.setResourceId("SampleJoin");
        // Wrapped in a new ArrayList, so the grant list holds a mutable copy rather than the
        // fixed-size singleton list.
        grants.setResourceAccessGrants(new ArrayList(Collections.singletonList(grant)));
        SecurityDefinitionImpl definition = new SecurityDefinitionImpl();
        // The definition holds a list of grant lists, each bound to one resource id, here
        // SampleJoin.
        definition.setResourceAccessGrants(new ArrayList(Collections.singletonList(grants)));

        FileResourceImpl securityFile = new FileResourceImpl();
        securityFile.setParentFolder("/domains/SampleDomain_files");
        securityFile.setName("security.xml");
        securityFile.setFileType("xml");
        // The definition is turned into XML by the factory's EasyXML and stored as the bytes of
        // the security file.
        securityFile.setData(factory.getEasyXML().toString(definition).getBytes(StandardCharsets.UTF_8));
        // Saved at the path orderRowsAs sets as the domain's security file reference.
        repository.saveResource(null, securityFile);

        // The named user gets only the two Norwegian order rows. They are sorted as strings, so
        // "18 …" comes before "7 …".
        assertEquals(Arrays.asList("18 Anna Berg", "7 Anna Berg"), orderRowsAs("joeuser"));
        // A user whom no grant's principal expression matches gets all 30 order rows.
        assertEquals(30, orderRowsAs("admin").size());
    }

    private List<String> orderRowsAs(String user) throws Exception {
        // The principal expression reads the name from SecurityContextHolder, so this must be set
        // before the query runs.
        SecurityContextHolder.getContext().setAuthentication(new UsernamePasswordAuthenticationToken(user, "x"));
        SemanticLayerDataSource domain = (SemanticLayerDataSource) repository.getResource(null, "/domains/SampleDomain");
        // Changes only this fetched instance, not the saved domain.
        domain.setSecurityFileReference("/domains/SampleDomain_files/security.xml");
        Map<String, Object> values = new HashMap<String, Object>();
        // Fills values with the report parameters the data source service provides, among them the
        // schema under "slSchema".
        context.getBean("engineService", EngineService.class).createDataSourceService(domain).setReportParameterValues(values);
        SchemaImpl schema = (SchemaImpl) values.get("slSchema");

        QueryImpl query = (QueryImpl) factory.newQueryFromPresentationObjects(Arrays.asList(
                schema.getPresentationObjectById("order_id"), schema.getPresentationObjectById("customer_name")), null);
        JRDesignDataset dataset = new JRDesignDataset(DefaultJasperReportsContext.getInstance(), true);
        JRDesignQuery jrQuery = new JRDesignQuery();
        jrQuery.setLanguage("domain");
        jrQuery.setText(factory.getXMLFromQuery(query));
        dataset.setQuery(jrQuery);
        Map<String, JRValueParameter> parameters = new HashMap<String, JRValueParameter>();
        for (Map.Entry<String, Object> value : values.entrySet()) {
            // Each value is wrapped as a JRValueParameter, so the executer can look it up by the
            // same key.
            parameters.put(value.getKey(), GoverningUtil.createGoverningParameter(value.getKey(), value.getValue()));
        }
        JRQueryExecuter executer = JRQueryExecuterUtils.getInstance(DefaultJasperReportsContext.getInstance())
                .getExecuterFactory("domain").createQueryExecuter(DefaultJasperReportsContext.getInstance(), dataset, parameters);
        List<String> rows = new ArrayList<String>();
        try {
            JRDataSource rowSource = executer.createDatasource();
            while (rowSource.next()) {
                // Fields are named "group.item" and only the name is set, because the data source
                // resolves them by name.
                rows.add(rowSource.getFieldValue(field("orders.order_id")) + " " + rowSource.getFieldValue(field("customers.customer_name")));
            }
        } finally {
            // Closed in finally, so the executer is released even when a row fails.
            executer.close();
        }
        // Sorted so the result does not depend on the order the database returns rows in.
        Collections.sort(rows);
        return rows;
    }

    private static JRDesignField field(String name) {
        JRDesignField field = new JRDesignField();
        field.setName(name);
        return field;
    }

    private static List<String> ids(List<?> objects) {
        List<String> ids = new ArrayList<String>();
        for (Object object : objects) {
            ids.add(((PresentationObject) object).getId());
        }
        return ids;
    }
}
