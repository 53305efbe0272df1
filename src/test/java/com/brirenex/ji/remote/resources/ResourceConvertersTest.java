/*
 * Starts the full web application context once per class from WEB-INF/applicationContext.xml and
 * closes it after the last test. Each test loads or builds a resource and converts it to its
 * client form through the converter the provider returns for it, then checks the fields. Where a
 * to-server path exists, the test converts back into a fresh server object. Validation errors are
 * expected wrapped in ExceptionListWrapper. All tests share the one repository, so resources saved
 * by one test stay there for later tests in the class.
 */
package com.brirenex.ji.remote.resources;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.brirenex.commons.semantic.datasource.SemanticLayerDataSource;
import com.brirenex.commons.semantic.datasource.SemanticLayerFactory;
import com.brirenex.commons.semantic.impl.DataDefinerUnitImpl;
import com.brirenex.commons.semantic.datasource.impl.SemanticLayerDataSourceImpl;
import com.brirenex.jasperserver.api.ExceptionListWrapper;
import com.brirenex.jasperserver.api.metadata.common.domain.Resource;
import com.brirenex.jasperserver.api.metadata.common.domain.ResourceReference;
import com.brirenex.jasperserver.api.metadata.common.domain.client.InputControlImpl;
import com.brirenex.jasperserver.api.metadata.common.domain.util.ToClientConversionOptions;
import com.brirenex.jasperserver.api.metadata.common.domain.util.ToClientConverter;
import com.brirenex.jasperserver.api.metadata.common.service.RepositoryService;
import com.brirenex.jasperserver.api.metadata.jasperreports.domain.client.ReportUnitImpl;
import com.brirenex.jasperserver.dto.adhoc.query.ClientMultiLevelQuery;
import com.brirenex.jasperserver.dto.executions.ClientICQueryExecution;
import com.brirenex.jasperserver.dto.resources.ClientAdhocDataView;
import com.brirenex.jasperserver.dto.resources.ClientDashboard;
import com.brirenex.jasperserver.dto.resources.ClientDomainTopic;
import com.brirenex.jasperserver.dto.resources.ClientReference;
import com.brirenex.jasperserver.dto.resources.ClientReportOptions;
import com.brirenex.jasperserver.dto.resources.ClientSemanticLayerDataSource;
import com.brirenex.jasperserver.dto.resources.domain.DomainSchemaHelper;
import com.brirenex.jasperserver.dto.resources.domain.Join;
import com.brirenex.jasperserver.dto.resources.domain.JoinResourceGroupElement;
import com.brirenex.jasperserver.dto.resources.domain.Schema;
import com.brirenex.jasperserver.remote.exception.IllegalParameterValueException;
import com.brirenex.jasperserver.remote.reports.ReportParametersHelper;
import com.brirenex.jasperserver.remote.resources.converters.ResourceConverterProvider;
import com.brirenex.jasperserver.remote.resources.converters.ToServerConverter;
import com.brirenex.jasperserver.core.util.type.GenericTypeProcessorRegistry;
import com.brirenex.jasperserver.remote.resources.validation.GenericResourceValidator;
import com.brirenex.ji.adhoc.AdhocDataView;
import com.brirenex.ji.adhoc.AdhocDataViewImpl;
import com.brirenex.ji.adhoc.service.AdhocDataViewServiceTest;
import com.brirenex.ji.adhoc.service.EasyXMLizer;
import com.brirenex.ji.adhoc_engine.execution.request.ICQueryExecution;
import com.brirenex.ji.dashboard.DashboardFoundation;
import com.brirenex.ji.dashboard.DashboardModelResource;
import com.brirenex.ji.dashboard.DashboardNestedResource;
import com.brirenex.ji.remote.converter.QueryExecutionConverterProvider;
import com.brirenex.ji.remote.converters.domain.schema.LegacySchemaHelperImpl;
import com.brirenex.ji.report.options.metadata.ReportOptions;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;

import org.eclipse.jetty.servlet.ServletContextHandler;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.core.io.ClassPathResource;
import org.springframework.util.StreamUtils;
import org.springframework.web.context.support.XmlWebApplicationContext;

/**
 * 030's resource types (domains, domain topics, report options, ad hoc views, dashboards) to their REST form and
 * back, through the converters the program's resourceConverterProvider hands out for the stored resources.
 */
public class ResourceConvertersTest {

    /**
     * Shared by all tests: created in start and closed in stop.
     */
    private static XmlWebApplicationContext program;
    private static RepositoryService repository;
    private static ResourceConverterProvider provider;

    @BeforeClass
    public static void start() {
        program = new XmlWebApplicationContext();
        // The web context needs a servlet context before refresh, and an unstarted Jetty handler
        // provides one.
        program.setServletContext(new ServletContextHandler().getServletContext());
        program.setConfigLocation("file:src/main/webapp/WEB-INF/applicationContext.xml");
        program.refresh();
        repository = program.getBean("concreteRepository", RepositoryService.class);
        provider = program.getBean("resourceConverterProvider", ResourceConverterProvider.class);
    }

    @AfterClass
    public static void stop() {
        program.close();
    }

    /**
     * Casts the converter's result to whatever type the caller assigns it to, so a wrong target
     * type fails only at the assignment, with ClassCastException. Null options give the default
     * client form, which for an ad hoc view has no query (see that test).
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static <C> C toClient(Resource resource) {
        return (C) provider.getToClientConverter(resource).toClient(resource, null);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static ToServerConverter converterOf(Resource resource) {
        // Relies on the to-client converter that the provider returns for a resource also
        // implementing ToServerConverter; otherwise the cast fails.
        return (ToServerConverter) provider.getToClientConverter(resource);
    }

    @Test
    @SuppressWarnings("unchecked")
    public void theSampleDomainGoesToItsClientFormAndBack() throws Exception {
        SemanticLayerDataSource domain = (SemanticLayerDataSource) repository.getResource(null, "/domains/SampleDomain");
        ClientSemanticLayerDataSource client = toClient(domain);
        assertEquals("/domains/SampleDomain", client.getUri());
        assertEquals("/domains/SampleDomain_files/schema.xml", client.getSchema().getUri());
        assertEquals("/datasources/SampleDB", client.getDataSource().getUri());

        // toServer fills the fresh SemanticLayerDataSourceImpl given as its second argument from
        // the client object. The checks then compare the schema reference and the data source map
        // with the stored domain.
        SemanticLayerDataSource back = (SemanticLayerDataSource) converterOf(domain).toServer(client, new SemanticLayerDataSourceImpl(), null);
        assertEquals("Sample Domain", back.getLabel());
        assertEquals("/domains/SampleDomain_files/schema.xml", back.getSchema().getTargetURI());
        // The converted domain must have the same alias keys as the stored one, and its first data
        // source must point back to the sample database.
        assertEquals(domain.getDataSources().keySet(), back.getDataSources().keySet());
        assertEquals("/datasources/SampleDB", back.getDataSources().values().iterator().next().getTargetURI());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void theDomainValidatorPassesTheSampleDomainAndRefusesABadDefaultLocale() throws Exception {
        SemanticLayerDataSource domain = (SemanticLayerDataSource) repository.getResource(null, "/domains/SampleDomain");
        // The validator is looked up by the resource's runtime class in the type processor
        // registry, not by bean name.
        GenericResourceValidator<SemanticLayerDataSource> validator = program.getBean("genericTypeProcessorRegistry",
                GenericTypeProcessorRegistry.class).getTypeProcessor(domain.getClass(), GenericResourceValidator.class, false);
        // An empty error list means the sample domain as stored passes.
        assertEquals(Collections.emptyList(), validator.validate(domain, true, null));

        // An unparsable default bundle locale must produce exactly one error, whose message quotes
        // the bad value.
        domain.setDefaultBundleLocalStr("not a locale");
        List<Exception> errors = validator.validate(domain, true, null);
        assertEquals(1, errors.size());
        assertTrue(errors.get(0).getMessage(), errors.get(0).getMessage().contains("not a locale"));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void savedReportOptionsGoToTheirClientFormAndBack() throws Exception {
        // Builds and saves a report unit with one input control named country, so the options sent
        // below have a stored report at /reports/Regions to refer to.
        InputControlImpl country = new InputControlImpl();
        country.setName("country");
        country.setLabel("Country");
        ReportUnitImpl report = new ReportUnitImpl();
        report.setParentFolder("/reports");
        report.setName("Regions");
        report.setLabel("Regions");
        report.addInputControl(country);
        repository.saveResource(null, report);

        // Raw parameters map a control name to its values; here country has the single value
        // Chile.
        ClientReportOptions sent = new ClientReportOptions().setReportUri("/reports/Regions")
                .setReportParameters(ReportParametersHelper.fromRawParameters(Collections.singletonMap("country", new String[]{"Chile"})));
        sent.setLabel("South America");
        // toServer with only the client object creates a new ReportOptions and derives its options
        // name from the report name and the label, with spaces replaced: Regions plus "South
        // America" gives Regions_South_America.
        ReportOptions options = (ReportOptions) program.getBean("reportOptionsResourceConverter", ToServerConverter.class).toServer(sent, null);
        assertEquals("Regions_South_America", options.getOptionsName());
        // Places the options beside the report and names the resource after its options name, so
        // the read below finds it at /reports/Regions_South_America.
        options.setParentFolder("/reports");
        options.setName(options.getOptionsName());
        repository.saveResource(null, options);

        ClientReportOptions client = toClient(repository.getResource(null, "/reports/Regions_South_America"));
        assertEquals("/reports/Regions", client.getReportUri());
        assertEquals("South America", client.getLabel());
        // The parameter survives the round trip: converting the client parameters back to raw form
        // gives the same single value.
        assertArrayEquals(new String[]{"Chile"}, ReportParametersHelper.toRawParameters(client.getReportParameters()).get("country"));
    }

    @Test
    public void anAdhocViewGoesToItsClientFormWithItsQueryAndFieldsAndBack() throws Exception {
        // The view comes from a helper of another test class, and its ad hoc state is written into
        // the resource before saving, so the stored view carries query and component data to
        // convert.
        AdhocDataView view = AdhocDataViewServiceTest.newView(program, "Countries");
        program.getBean("adhocEasyXMLizer", EasyXMLizer.class).saveAdhocStateToResource(view);
        repository.saveResource(null, view);
        AdhocDataView stored = (AdhocDataView) repository.getResource(null, "/public/adhoc/Countries");

        // Asking for the ad hoc data view JSON media type gives the full form, with data source,
        // query, components and schema.
        ClientAdhocDataView client = (ClientAdhocDataView) provider.getToClientConverter(stored)
                .toClient(stored, new ToClientConversionOptions().setAcceptMediaType("application/repository.adhocDataView+json"));
        assertEquals("/domains/SampleDomain", client.getDataSource().getUri());
        // The query is a multi-level query whose first group is on the customer_country field.
        assertEquals("customer_country", ((ClientMultiLevelQuery) client.getQuery()).getGroupBy().getGroups().get(0).getDataSourceField().getName());
        assertEquals("table", client.getComponent().getComponents().get(0).getComponentType());
        assertEquals("customer_name", client.getSchema().getPresentation().get(0).getName());
        // Other media types get the common fields alone.
        assertNull(((ClientAdhocDataView) toClient(stored)).getQuery());

        // Converting back into a fresh AdhocDataViewImpl keeps the label and the data source
        // reference.
        AdhocDataView back = (AdhocDataView) converterOf(stored).toServer(client, new AdhocDataViewImpl(), null);
        assertEquals("Countries", back.getLabel());
        assertEquals("/domains/SampleDomain", back.getDataSource().getReferenceURI());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void aDashboardGoesToItsClientFormAndBackWhileItsDefaultFoundationMustBeOneOfItsFoundations() throws Exception {
        // Builds a dashboard with one foundation whose id matches the default foundation, and one
        // dashlet that refers to the sample domain.
        DashboardFoundation foundation = new DashboardFoundation();
        foundation.setId("default");
        foundation.setLayout("layout");
        DashboardNestedResource dashlet = new DashboardNestedResource();
        dashlet.setId("countries");
        dashlet.setType("domain");
        dashlet.setResource(new ResourceReference("/domains/SampleDomain"));
        DashboardModelResource dashboard = new DashboardModelResource();
        dashboard.setParentFolder("/public");
        dashboard.setName("Overview");
        dashboard.setLabel("Overview");
        dashboard.setDefaultFoundation("default");
        dashboard.setFoundations(Collections.singletonList(foundation));
        dashboard.setResources(Collections.singletonList(dashlet));
        repository.saveResource(null, dashboard);

        ClientDashboard client = toClient(repository.getResource(null, "/public/Overview"));
        assertEquals("default", client.getDefaultFoundation());
        assertEquals("layout", client.getFoundations().get(0).getLayout());
        assertEquals("/domains/SampleDomain", client.getResources().get(0).getResource().getUri());

        // The same converter serves the valid round trip and the refused one below.
        ToServerConverter converter = converterOf(dashboard);
        DashboardModelResource back = (DashboardModelResource) converter.toServer(client, new DashboardModelResource(), null);
        assertEquals("countries", back.getResources().get(0).getId());
        assertEquals("/domains/SampleDomain", back.getResources().get(0).getResource().getTargetURI());
        assertEquals("layout", back.getFoundations().get(0).getLayout());

        // Once the default foundation names no foundation in the list, toServer throws, with an
        // IllegalParameterValueException first in the wrapped list.
        client.setDefaultFoundation("other");
        try {
            converter.toServer(client, new DashboardModelResource(), null);
            fail();
        } catch (ExceptionListWrapper e) {
            assertEquals(IllegalParameterValueException.class, e.getExceptions().get(0).getClass());
        }
    }

    @Test
    @SuppressWarnings("unchecked")
    public void aDomainTopicIsCheckedToStandOnADomain() throws Exception {
        // A topic whose data source is a JDBC data source instead of a domain.
        ToServerConverter converter = program.getBean("domainTopicResourceConverter", ToServerConverter.class);
        ClientDomainTopic onJdbc = new ClientDomainTopic();
        onJdbc.setLabel("Orders");
        onJdbc.setDataSource(new ClientReference("/datasources/SampleDB"));
        try {
            converter.toServer(onJdbc, new DataDefinerUnitImpl(), null);
            fail("a topic on a JDBC data source");
        } catch (ExceptionListWrapper e) {
            // Two errors come back, and only the second, about the data source type, is checked
            // here.
            assertEquals(2, e.getExceptions().size());
            assertEquals("Data source should be of type SemanticLayerDataSource only", e.getExceptions().get(1).getMessage());
        }
    }

    @Test
    public void aLegacyJoinOnTwoFieldPairsAndAConstantKeepsTheConstantOnceInItsClientJoin() throws Exception {
        // Loads the sample domain XML from the classpath and widens the orders-to-products join to
        // two field pairs plus a constant comparison. The match runs up to the closing angle
        // bracket, so only that join's text is changed.
        String xml = StreamUtils.copyToString(new ClassPathResource("sample/sample-domain.xml").getInputStream(), StandardCharsets.UTF_8)
                .replace("on ORDERS.PRODUCT_ID == PRODUCTS.ID<",
                        "on ORDERS.PRODUCT_ID == PRODUCTS.ID and ORDERS.QUANTITY == PRODUCTS.ID and PRODUCTS.CATEGORY == 'Tools'<");
        // Parses the XML into the legacy schema, then converts that into the client Schema.
        Schema client = program.getBean("legacySchemaHelper", LegacySchemaHelperImpl.class)
                .fromLegacySchema(program.getBean("semanticLayerFactory", SemanticLayerFactory.class).getSchemaFromXML(xml));

        JoinResourceGroupElement join = (JoinResourceGroupElement) DomainSchemaHelper.findResourceElement("SampleJoin", client.getResources());
        String products = null;
        // Keeps the expression of the join whose right side is PRODUCTS; if several joins match,
        // the last one wins.
        for (Join j : join.getJoinInfo().getJoins()) {
            if ("PRODUCTS".equals(j.getRight())) {
                products = j.getExpression().getString();
            }
        }
        // split with limit -1 keeps trailing empty pieces, so n occurrences give n + 1 pieces: "x
        // Tools y Tools" splits into 3, which counts 2. The test expects exactly one, meaning the
        // constant is kept once.
        assertEquals(products, 1, products.split("Tools", -1).length - 1);
    }

    @Test
    @SuppressWarnings({"unchecked", "rawtypes"})
    public void anICQueryExecutionGoesToItsClientFormWithItsOwnQuery() throws Exception {
        // An input control query execution naming a stored query, a selected field and a data
        // source.
        ICQueryExecution execution = new ICQueryExecution().setQuery(new ResourceReference("/public/queries/Orders"))
                .setSelectedField("country");
        execution.setDataSource(new ResourceReference("/datasources/SampleDB"));

        // The converter is looked up by the execution's class name in the execution request
        // converter provider, not in the resource converter provider.
        ClientICQueryExecution client = (ClientICQueryExecution) ((ToClientConverter) program
                .getBean("executionRequestConverterProvider", QueryExecutionConverterProvider.class)
                .getToClientConverter(ICQueryExecution.class.getName())).toClient(execution, null);
        // Both references come back as ClientReference with the original URIs, so the execution
        // keeps its own query reference.
        assertEquals("/datasources/SampleDB", ((ClientReference) client.getDataSource()).getUri());
        assertEquals("/public/queries/Orders", ((ClientReference) client.getQuery()).getUri());
        assertEquals("country", client.getSelectedField());
    }
}
