/*
 * Runs the sample domain through the same Spring setup the host uses and checks four things: a
 * domain query filtered by an item-level expression returns the expected order rows; filter
 * translation maps item ids and report parameters to table columns and literals; the domain
 * validator accepts the sample and rejects a copy over an unknown table; and the metadata of the
 * sample database lists its tables. Each test gets a fresh context, so resources saved by one test
 * do not reach another.
 */
package com.brirenex.commons.semantic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.brirenex.commons.dataset.expr.SubstitutionVariable;
import com.brirenex.commons.semantic.datasource.SemanticLayerDataSource;
import com.brirenex.commons.semantic.datasource.SemanticLayerFactory;
import com.brirenex.commons.semantic.datasource.SemanticLayerQueryExecuterFactory;
import com.brirenex.commons.semantic.impl.QueryImpl;
import com.brirenex.commons.semantic.impl.SchemaImpl;
import com.brirenex.commons.semantic.metaapi.MetaData;
import com.brirenex.commons.semantic.metaapi.MetaDataFactoryFactory;
import com.brirenex.commons.semantic.metaapi.MetaLevel;
import com.brirenex.commons.semantic.util.GoverningUtil;
import com.brirenex.commons.semantic.validate.DomainValidateException;
import com.brirenex.commons.semantic.validate.DomainValidator;
import com.brirenex.jasperserver.api.engine.common.service.EngineService;
import com.brirenex.jasperserver.api.metadata.common.domain.FileResource;
import com.brirenex.jasperserver.api.metadata.common.domain.client.FileResourceImpl;
import com.brirenex.jasperserver.api.metadata.common.service.RepositoryService;
import com.brirenex.jasperserver.api.metadata.jasperreports.domain.JdbcReportDataSource;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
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
import net.sf.jasperreports.engine.query.QueryExecuterFactory;
import net.sf.jasperreports.engine.util.JRQueryExecuterUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.springframework.context.support.ClassPathXmlApplicationContext;
import org.springframework.context.support.PropertySourcesPlaceholderConfigurer;
import org.springframework.core.io.ClassPathResource;

/**
 * The semantic layer as the program joins it: the sample domain the start registers, over the sample database.
 */
public class SampleDomainTest {

    private ClassPathXmlApplicationContext context;
    private RepositoryService repository;
    private SemanticLayerFactory factory;

    @Before
    public void setUp() {
        // The refresh is deferred so ji.properties can be added as the placeholder source first.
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
        // No security context is cleared here, since these tests never set an authentication.
        context.close();
    }

    @Test
    public void domainQueryInReportReturnsTheRowsOfTheFilter() throws Exception {
        SemanticLayerDataSource domain = (SemanticLayerDataSource) repository.getResource(null, "/domains/SampleDomain");
        Map<String, Object> values = new HashMap<String, Object>();
        // The data source service fills values, and the parsed schema is taken from its "slSchema"
        // entry.
        context.getBean("engineService", EngineService.class).createDataSourceService(domain).setReportParameterValues(values);
        SchemaImpl schema = (SchemaImpl) values.get("slSchema");

        QueryImpl query = (QueryImpl) factory.newQueryFromPresentationObjects(Arrays.asList(
                schema.getPresentationObjectById("order_id"), schema.getPresentationObjectById("customer_name")), null);
        // This filter is written in item ids ("group.item"), unlike a security grant filter, which
        // uses table columns.
        query.setQueryFilterString("customers.customer_country == 'Norway'");
        JRDesignDataset dataset = new JRDesignDataset(DefaultJasperReportsContext.getInstance(), true);
        JRDesignQuery jrQuery = new JRDesignQuery();
        jrQuery.setLanguage("domain");
        jrQuery.setText(factory.getXMLFromQuery(query));
        dataset.setQuery(jrQuery);

        QueryExecuterFactory executers = JRQueryExecuterUtils.getInstance(DefaultJasperReportsContext.getInstance()).getExecuterFactory("domain");
        // Confirms the "domain" language is registered to the semantic layer's executer factory
        // and not to some other engine.
        assertTrue(executers instanceof SemanticLayerQueryExecuterFactory);
        Map<String, JRValueParameter> parameters = new HashMap<String, JRValueParameter>();
        for (Map.Entry<String, Object> value : values.entrySet()) {
            // Every parameter value the service produced is passed to the executer as a
            // JRValueParameter under the same name.
            parameters.put(value.getKey(), GoverningUtil.createGoverningParameter(value.getKey(), value.getValue()));
        }
        JRQueryExecuter executer = executers.createQueryExecuter(DefaultJasperReportsContext.getInstance(), dataset, parameters);
        List<String> rows = new ArrayList<String>();
        try {
            JRDataSource rowSource = executer.createDatasource();
            while (rowSource.next()) {
                rows.add(rowSource.getFieldValue(field("orders.order_id")) + " " + rowSource.getFieldValue(field("customers.customer_name")));
            }
        } finally {
            executer.close();
        }
        java.util.Collections.sort(rows);
        // Customer 1 (Oslo) and customer 4 (Bergen, no orders) are the Norwegian customers.
        assertEquals(Arrays.asList("18 Anna Berg", "7 Anna Berg"), rows);
    }

    @Test
    public void filterTranslationSwapsItemIdsForResourceIdsAndParametersForTheirValues() {
        SemanticLayerDataSource domain = (SemanticLayerDataSource) repository.getResource(null, "/domains/SampleDomain");
        Map<String, Object> values = new HashMap<String, Object>();
        context.getBean("engineService", EngineService.class).createDataSourceService(domain).setReportParameterValues(values);
        SchemaImpl schema = (SchemaImpl) values.get("slSchema");
        // A report parameter, as the domain query executer registers it.
        schema.getEvaluator().setVariable(new SubstitutionVariable("country", schema.getEvaluator().getParameterExpression("Norway")));

        // The item customers.customer_country becomes CUSTOMERS.COUNTRY, the variable country
        // becomes the literal 'Norway', and orders.order_id becomes ORDERS.ID. The negated "in"
        // test is put in parentheses as "not (ORDERS.ID in (7, 18))".
        assertEquals("CUSTOMERS.COUNTRY == 'Norway' and not (ORDERS.ID in (7, 18))",
                schema.translateFilter("customers.customer_country == country and not orders.order_id in (7, 18)"));
    }

    private static JRDesignField field(String name) {
        JRDesignField field = new JRDesignField();
        field.setName(name);
        return field;
    }

    @Test
    public void validationAcceptsTheSampleDomainAndReportsAMissingTable() throws Exception {
        DomainValidator validator = context.getBean("domainValidator", DomainValidator.class);
        SemanticLayerDataSource domain = (SemanticLayerDataSource) repository.getResource(null, "/domains/SampleDomain");
        // Must return without throwing for the registered sample domain.
        validator.validate(domain);

        FileResource schemaFile = (FileResource) repository.getResource(null, "/domains/SampleDomain_files/schema.xml");
        // Reads the saved schema's bytes as UTF-8 text so one attribute can be replaced in it.
        String xml = new String(repository.getResourceData(null, schemaFile.getURIString()).getData(), StandardCharsets.UTF_8);
        FileResourceImpl broken = new FileResourceImpl();
        broken.setParentFolder("/domains/Broken_files");
        broken.setName("schema.xml");
        broken.setFileType("xml");
        // Points the table that was PRODUCTS at ARTICLES, a name the test expects the sample data
        // source not to have.
        broken.setData(xml.replace("tableName=\"PRODUCTS\"", "tableName=\"ARTICLES\"").getBytes(StandardCharsets.UTF_8));
        repository.saveResource(null, broken);
        // Only the fetched instance is renamed and repointed; the validator reads the schema
        // through the new reference.
        domain.setName("Broken");
        domain.setSchemaReference("/domains/Broken_files/schema.xml");
        try {
            validator.validate(domain);
            fail("a domain over a missing table is accepted");
        } catch (DomainValidateException e) {
            // The text is matched anywhere in the joined messages, so a nested exception may carry
            // it. The full text is the failure message.
            assertTrue(messages(e), messages(e).contains("The table ARTICLES of the data source "));
        }
    }

    /**
     * Joins this exception's message and, recursively, each nested one, with " | " between them.
     * For example, a top message A with nested B and C gives "A | B | C". A null message appears
     * as "null", and each nested element must be a DomainValidateException.
     */
    private static String messages(DomainValidateException e) {
        StringBuilder all = new StringBuilder(String.valueOf(e.getMessage()));
        if (e.getExceptionSeries() != null) {
            for (Object nested : e.getExceptionSeries()) {
                all.append(" | ").append(messages((DomainValidateException) nested));
            }
        }
        return all.toString();
    }

    @Test
    public void metaDataListsTheSampleTables() {
        JdbcReportDataSource sample = (JdbcReportDataSource) repository.getResource(null, "/datasources/SampleDB");
        // An empty options map is passed, and the root level's sub-levels are the tables.
        MetaData metaData = context.getBean("metaDataFactoryFactory", MetaDataFactoryFactory.class).getMetaData(sample, new HashMap());
        List<String> tables = new ArrayList<String>();
        for (MetaLevel table : metaData.getRootLevel().getSubLevels()) {
            tables.add(table.getId());
        }
        // containsAll lets the database hold further tables, and the found list is the failure
        // message.
        assertTrue(tables.toString(), tables.containsAll(Arrays.asList("CUSTOMERS", "ORDERS", "PRODUCTS")));
    }
}
