/*
 * Drives the ad hoc MVC controllers of the started program that are not the designer's, taking
 * each bean from ProgramFlows.dispatcher or ProgramFlows.root. Each test calls one controller
 * method with a fixture request and checks what it leaves in request or session attributes, in the
 * repository or in a rendered page. The semantic-layer tests go on from a launch into the
 * designer's flow through a MockRequestContext that shares the fixture request's session, then
 * insert a table column there. The monitor test puts an engine in the session, runs a resort
 * between startRequest and endRequest, and reads the request info from the monitor holders.
 */
package com.brirenex.ji.war;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.brirenex.commons.adhoc.AdhocField;
import com.brirenex.commons.adhoc.AdhocMetadata;
import com.brirenex.commons.datarator.DataSetCache;
import com.brirenex.commons.formula.Field;
import com.brirenex.commons.query.MultiLevelLevel;
import com.brirenex.commons.semantic.ItemGroup;
import com.brirenex.commons.semantic.dsimpl.JdbcDataSetFactory;
import com.brirenex.commons.semantic.impl.SchemaImpl;
import com.brirenex.commons.semantic.mvc.SemanticLayerController;
import com.brirenex.commons.semantic.mvc.SemanticLayerQueryController;
import com.brirenex.jasperserver.api.metadata.common.service.RepositoryService;
import com.brirenex.jasperserver.api.metadata.jasperreports.domain.ReportUnit;
import com.brirenex.jasperserver.war.common.SessionAttributeManager;
import com.brirenex.ji.adhoc.AdhocDataView;
import com.brirenex.ji.adhoc.AdhocUnifiedState;
import com.brirenex.ji.adhoc.action.AdhocAction;
import com.brirenex.ji.adhoc.action.AdhocAjaxController;
import com.brirenex.ji.adhoc.action.AdhocMonitorHolder;
import com.brirenex.ji.adhoc.action.AdhocTableAjaxController;
import com.brirenex.ji.adhoc.action.DataViewConverterController;
import com.brirenex.ji.adhoc.action.DatasetCacheAdminController;
import com.brirenex.ji.adhoc.export.impl.AdhocUpgradeExecutorTest;
import com.brirenex.ji.adhoc.metadata.AdhocTopicMetadata;
import com.brirenex.ji.adhoc.metadata.IAdhocMetadataFactory;
import com.brirenex.ji.adhoc.presenter.InteractiveEngineFactory;
import com.brirenex.ji.adhoc.query.AdhocMultiLevelQuery;
import com.brirenex.ji.adhoc.query.AdhocQueryField;
import com.brirenex.ji.adhoc.query.DetailsLevel;
import com.brirenex.ji.adhoc.service.AdhocDataViewServiceTest;
import com.brirenex.ji.adhoc.service.AdhocEngineServiceImpl;
import com.brirenex.ji.adhoc.service.QueryMonitorHolder;
import com.brirenex.ji.adhoc.service.RequestMonitor;
import com.brirenex.ji.adhoc.strategy.DataStrategyService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.stream.Collectors;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.aop.framework.Advised;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.view.RedirectView;
import org.springframework.webflow.context.servlet.ServletExternalContext;
import org.springframework.webflow.core.collection.LocalAttributeMap;
import org.springframework.webflow.definition.registry.FlowDefinitionRegistry;
import org.springframework.webflow.engine.Flow;
import org.springframework.webflow.test.MockRequestContext;

/**
 * The ad hoc MVC controllers of the started program besides the designer's: the data set cache admin pages, the
 * conversion of a legacy ad hoc report unit, the semantic-layer pages over the sample data base and domain, and the
 * request monitor the designer's requests start with (called behind the licence aspect on its end).
 */
public class AdhocMvcControllersTest {

    @BeforeClass
    public static void start() throws Exception {
        // Runs once for the class, so all tests share one started program.
        ProgramFlows.start();
        // the designer's requests come from a signed-in user
        ProgramFlows.signIn("designer");
    }

    @AfterClass
    public static void stop() throws Exception {
        // Clears the signed-in user so it does not carry over to other test classes, then stops
        // the program.
        SecurityContextHolder.clearContext();
        ProgramFlows.stop();
    }

    @Test
    public void theCacheAdminListsAndClearsTheEnginesDataSets() throws Exception {
        // Domain metadata for the sample domain, with no profile attributes, the US locale and
        // UTC.
        AdhocMetadata metadata = ProgramFlows.root.getBean("adhocMetadataFactory", IAdhocMetadataFactory.class)
                .getDatasourceMetadata("/domains/SampleDomain", null, Locale.US, TimeZone.getTimeZone("UTC"));
        DetailsLevel details = new DetailsLevel();
        // One details level with only the order_id field makes the smallest query that still reads
        // data.
        details.setFieldsOnLevel(new ArrayList<Field>(Arrays.asList(new AdhocQueryField((AdhocField) metadata.findField("order_id")))));
        AdhocMultiLevelQuery query = new AdhocMultiLevelQuery();
        query.setLevels(new ArrayList<MultiLevelLevel>(Arrays.<MultiLevelLevel>asList(details)));
        // Getting the compiled query's working data set runs the query, so a data set lands in the
        // engine's cache before the admin page is checked.
        ProgramFlows.root.getBean("dataStrategyService", DataStrategyService.class).getDataStrategy(metadata, (String) null)
                .compile(query, new HashMap<String, Object>()).getWorkingDataSet();
        DatasetCacheAdminController controller = ProgramFlows.dispatcher.getBean("datasetCacheAdminController", DatasetCacheAdminController.class);
        ServletFixtures.Request request = new ServletFixtures.Request();

        // The view action answers the cache admin page and puts the cache it shows into the
        // request attribute "cache".
        assertEquals("adhoc/cacheAdmin", controller.view(request.request, null).getViewName());
        DataSetCache cache = (DataSetCache) request.attributes.get("cache");
        // The page shows the engine service's own cache instance, so clearing through the page
        // empties the engine's cache.
        assertSame(ProgramFlows.root.getBean("adhocEngineService", AdhocEngineServiceImpl.class).getDataSetCache(), cache);
        assertFalse(cache.getDataSets().isEmpty());

        // clearAll redirects back to the page's view action.
        assertEquals("cacheAdmin.html?action=view", ((RedirectView) controller.clearAll(request.request, null).getView()).getUrl());
        // The same cache object is now empty.
        assertTrue(cache.getDataSets().isEmpty());
    }

    @Test
    public void theConverterMakesAViewAndAReportOfALegacyReportUnit() throws Exception {
        // Saves a legacy ad hoc report unit at /public/Legacy for the converter to find.
        AdhocUpgradeExecutorTest.saveLegacyReportUnit(ProgramFlows.root.getBean("adhocEngineService", AdhocEngineServiceImpl.class),
                "/public", "Legacy");
        ServletFixtures.Request request = new ServletFixtures.Request().param("reportUri", "/public/Legacy");

        assertEquals("ajax/ajaxresponse", ProgramFlows.dispatcher.getBean("dataViewConverterController", DataViewConverterController.class)
                .convert(request.request, null));

        // The converter answers through the ajax response view with an OK status in its JSON.
        assertTrue(((String) request.attributes.get("ajaxResponseModel")).startsWith("{\"status\":\"OK\""));
        RepositoryService repository = ProgramFlows.root.getBean("concreteRepository", RepositoryService.class);
        // The conversion adds a view named after the report with an _AdhocDataView suffix, and the
        // view keeps the legacy unit's domain as its data source.
        assertEquals("/domains/SampleDomain", ((AdhocDataView) repository.getResource(null, "/public/Legacy_AdhocDataView"))
                .getDataSource().getReferenceURI());
        // The report unit stays at its own path but now takes the new view as its data source.
        assertEquals("/public/Legacy_AdhocDataView", ((ReportUnit) repository.getResource(null, "/public/Legacy"))
                .getDataSource().getReferenceURI());
    }

    @Test
    public void theSemanticLayerPagesShowTheSampleDatabasesTablesAsASchema() throws Exception {
        SemanticLayerController controller = ProgramFlows.dispatcher.getBean("semanticLayerController", SemanticLayerController.class);
        ServletFixtures.Request request = new ServletFixtures.Request().param("datasourceURI", "/datasources/SampleDB");

        // Lists the data sources a semantic layer can be built on, into the request attribute
        // "datasources".
        controller.pickDatasource(request.request, null);
        assertTrue(((List<?>) request.attributes.get("datasources")).contains("/datasources/SampleDB"));

        // displaySchema builds the schema for the data source in datasourceURI and puts its XML in
        // "schemaXML".
        assertEquals("semanticLayer/displaySchema", controller.displaySchema(request.request, null).getViewName());
        String schema = (String) request.attributes.get("schemaXML");
        // For example, the ORDERS table's CUSTOMER_ID column gives the id ORDERS_CUSTOMER_ID, the
        // label "CUSTOMER ID" and the resource id ORDERS.CUSTOMER_ID.
        assertTrue(schema, schema.contains("id=\"ORDERS_CUSTOMER_ID\" label=\"CUSTOMER ID\" resourceId=\"ORDERS.CUSTOMER_ID\""));
    }

    @Test
    public void aDataSetMadeFromAQueryCarriesTheColumnsOfItsResult() throws Exception {
        com.brirenex.jasperserver.api.metadata.common.domain.DataSource sampleDB = (com.brirenex.jasperserver.api.metadata.common.domain.DataSource)
                ProgramFlows.root.getBean("concreteRepository", RepositoryService.class).getResource(null, "/datasources/SampleDB");
        JdbcDataSetFactory factory = ProgramFlows.dispatcher.getBean("slJdbcDataSetFactory", JdbcDataSetFactory.class);

        // The column list names each result column with the Java class of its values, in the order
        // the query selects them.
        assertEquals("[ID:java.lang.Integer, CITY:java.lang.String]",
                factory.createDataSetFromQuery(sampleDB, "select ID, CITY from CUSTOMERS").getColumnInfoList().toString());
    }

    @Test
    public void theSemanticLayerQueryPagesLaunchTheDesignerOnADomainsGroup() throws Exception {
        SemanticLayerQueryController controller = ProgramFlows.dispatcher.getBean("semanticLayerQueryController", SemanticLayerQueryController.class);
        ServletFixtures.Request request = new ServletFixtures.Request().param("slURI", "/domains/SampleDomain");

        // Lists the semantic layers a query can be launched on, into "datasources".
        controller.pickSemanticLayer(request.request, null);
        assertTrue(((List<?>) request.attributes.get("datasources")).contains("/domains/SampleDomain"));

        // Puts the domain's schema into the request attribute "schema", and its first item group
        // is used below.
        controller.displayItemGroups(request.request, null);
        ItemGroup group = (ItemGroup) ((SchemaImpl) request.attributes.get("schema")).getItemGroups().get(0);
        request.param("selectedGroup", group.getId()).param("reportType", "table");
        // Launching answers a redirect view name into the designer's flow that carries a new
        // client key.
        String redirect = controller.launchAdHoc(request.request, null).getViewName();
        assertTrue(redirect, redirect.startsWith("redirect:/flow.html?_flowId=adhocFlow&adhocLauncher=true&clientKey="));
        // The key is everything after "clientKey=", whose 10 characters are skipped, so clientKey
        // must be the redirect's last parameter.
        String clientKey = redirect.substring(redirect.indexOf("clientKey=") + 10);
        // The launch stores the group's topic metadata in the session under "adhocData_" followed
        // by the client key.
        AdhocTopicMetadata data = (AdhocTopicMetadata) request.session.attributes.get("adhocData_" + clientKey);
        assertEquals("sl", data.getQueryLanguage());
        // Every item of the group becomes one field of the topic.
        assertEquals(group.getItems().size(), data.getFieldList().size());

        // the designer's flow, started with the client key as its input, finds the data under its key
        MockRequestContext flow = new MockRequestContext();
        // The flow context wraps the fixture request, so the flow sees the same session that the
        // launch wrote to.
        flow.setExternalContext(new ServletExternalContext(ProgramFlows.root.getServletContext(), request.request,
                new ServletFixtures.Response().response));
        ((Flow) ProgramFlows.dispatcher.getBean("flowRegistry", FlowDefinitionRegistry.class).getFlowDefinition("adhocFlow"))
                .getInputMapper().map(new LocalAttributeMap<Object>("clientKey", clientKey), flow);
        // Mapping the client key as flow input lets the action find the launch's data under the
        // plain name "adhocData".
        assertSame(data, AdhocAction.getSessionAttribute(flow, "adhocData"));
        // and opens the designer on it: the group's field, added as a column, shows the group's rows
        assertEquals("success", ProgramFlows.dispatcher.getBean("adhocAction", AdhocAction.class).initForExistingReport(flow).getId());
        AdhocField field = data.getFieldList().get(0);
        // The table controller takes the client key, the field to insert from "f[]" and its column
        // index "i".
        request.param("clientKey", clientKey).param("f[]", field.getName()).param("i", "0");
        // the table's page (the designer page's main view) of the view model the table answers with
        String page = ProgramFlows.render(new ModelAndView("modules/adhoc/report", ProgramFlows.dispatcher.getBean("adhocTableAjaxController",
                AdhocTableAjaxController.class).insertColumn(request.request, new ServletFixtures.Response().response).getModel()), request.request);
        // the sample's 10 customers
        assertTrue(page, page.contains("<th>" + field.getDisplay() + "</th>") && page.contains("<p>10 rows</p>"));
    }

    @Test
    public void aSecondSemanticLayerLaunchInTheSessionLeavesTheFirstDesignersFields() throws Exception {
        SemanticLayerQueryController controller = ProgramFlows.dispatcher.getBean("semanticLayerQueryController", SemanticLayerQueryController.class);
        AdhocTableAjaxController table = ProgramFlows.dispatcher.getBean("adhocTableAjaxController", AdhocTableAjaxController.class);
        ServletFixtures.Request request = new ServletFixtures.Request().param("slURI", "/domains/SampleDomain");
        // The item groups are loaded once into the request, and both launches below pick from them
        // by id.
        controller.displayItemGroups(request.request, null);
        // orders, then products, launched in one session
        String[] keys = new String[2];
        for (int g = 0; g < 2; g++) {
            // Both launches use one session, each storing its own topic under its own client key.
            String redirect = controller.launchAdHoc(request.param("selectedGroup", g == 0 ? "orders" : "products").request, null).getViewName();
            keys[g] = redirect.substring(redirect.indexOf("clientKey=") + 10);
        }
        // then each designer, opened on its own group's fields, shows a column of its group's rows
        String[] fields = {"[order_id, order_date, order_quantity]", "[product_name, product_category, product_price]"};
        // Each group's expected column header and row count on the rendered page.
        String[][] pages = {{"<th>Order</th>", "<p>30 rows</p>"}, {"<th>Product</th>", "<p>8 rows</p>"}};
        for (int g = 0; g < 2; g++) {
            AdhocTopicMetadata data = (AdhocTopicMetadata) request.session.attributes.get("adhocData_" + keys[g]);
            // Each topic holds only its own group's fields, so the second launch did not replace
            // the first one's.
            assertEquals(fields[g], data.getFieldList().stream().map(AdhocField::getName).collect(Collectors.toList()).toString());
            MockRequestContext flow = new MockRequestContext();
            flow.setExternalContext(new ServletExternalContext(ProgramFlows.root.getServletContext(), request.request,
                    new ServletFixtures.Response().response));
            // Puts the client key straight into flow scope, so the action finds the right topic
            // without the flow's input mapping.
            flow.getFlowScope().put("clientKey", keys[g]);
            assertEquals("success", ProgramFlows.dispatcher.getBean("adhocAction", AdhocAction.class).initForExistingReport(flow).getId());
            // The request's clientKey is switched to this designer's key before the column is
            // inserted.
            request.param("clientKey", keys[g]).param("f[]", data.getFieldList().get(0).getName()).param("i", "0");
            String page = ProgramFlows.render(new ModelAndView("modules/adhoc/report",
                    table.insertColumn(request.request, new ServletFixtures.Response().response).getModel()), request.request);
            // Orders show 30 rows and products 8, each page using its own topic.
            assertTrue(page, page.contains(pages[g][0]) && page.contains(pages[g][1]));
        }
        // the products designer asked for an order's field
        assertEquals("field 'order_id' not found", assertThrows(IllegalArgumentException.class,
                () -> table.insertColumn(request.param("f[]", "order_id").request, null)).getMessage());
    }

    @Test
    public void aDesignerRequestIsRecordedByTheMonitorWhileItRuns() throws Exception {
        AdhocUnifiedState state = (AdhocUnifiedState) AdhocDataViewServiceTest.newView(ProgramFlows.root, "unsaved").getAdhocState();
        // The engine made below needs a row limit on the state.
        state.setMaxRows("200");
        // The action parameter names the request as the monitor will record it, and clientKey
        // selects the designer session.
        ServletFixtures.Request request = new ServletFixtures.Request().param("action", "resort").param("clientKey", "1")
                .param("so", "[{\"name\":\"customer_country\",\"isAsc\":false}]");
        // The engine is stored through the session attribute manager for the request.
        SessionAttributeManager.getInstance().setSessionAttribute("engine", ProgramFlows.root.getBean(InteractiveEngineFactory.class)
                .createInteractiveEngine(state, Locale.US, TimeZone.getTimeZone("UTC")), request.request);
        // the monitor behind the licence aspect on its end, as the designer's controllers start each request with it
        RequestMonitor monitor = (RequestMonitor) ((Advised) ProgramFlows.root.getBean("adhocMonitor")).getTargetSource().getTarget();

        // Starting the request makes it the running request that the controller's work is then
        // recorded against.
        monitor.startRequest(request.request, null);
        ProgramFlows.dispatcher.getBean("adhocTableAjaxController", AdhocTableAjaxController.class).resort(request.request, null);

        // The request info of the running request, whose action comes from the request's action
        // parameter.
        AdhocAjaxController.AdhocRequestInfo running = AdhocMonitorHolder.getRequestInfo();
        assertEquals("resort", running.getAction());
        // It is not done while the request is still between start and end.
        assertFalse(running.isDone());
        // The monitor lists only this one request.
        assertEquals(Collections.singletonList(running), AdhocMonitorHolder.getMonitor().getRequestList());
        // Ending the request marks it done; the query monitor holder is cleared after it, and the
        // kept request info is still checked.
        monitor.endRequest(request.request, null, null);
        QueryMonitorHolder.clearMonitor();
        assertTrue(running.isDone());
    }
}
