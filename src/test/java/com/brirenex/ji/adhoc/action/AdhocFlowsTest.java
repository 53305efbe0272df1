package com.brirenex.ji.adhoc.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.brirenex.commons.datarator.DataSetCache;
import com.brirenex.commons.query.QueryValidationException;
import com.brirenex.commons.semantic.datasource.SemanticLayerDataSourceService;
import com.brirenex.jasperserver.api.common.domain.impl.ExecutionContextImpl;
import com.brirenex.jasperserver.api.common.properties.PropertiesManagementService;
import com.brirenex.jasperserver.api.engine.jasperreports.domain.impl.ReportUnitResult;
import com.brirenex.jasperserver.api.metadata.user.domain.client.UserImpl;
import com.brirenex.jasperserver.api.metadata.user.domain.impl.client.MetadataUserDetails;
import com.brirenex.jasperserver.api.metadata.user.service.impl.InMemoryUserAuthorityService;
import com.brirenex.ji.adhoc.AdhocDataView;
import com.brirenex.ji.adhoc.AdhocReportUnitImpl;
import com.brirenex.ji.adhoc.AdhocUnifiedState;
import com.brirenex.ji.adhoc.CrosstabViewModel;
import com.brirenex.ji.adhoc.ViewModelMember;
import com.brirenex.ji.adhoc.ViewModelTableCellMember;
import com.brirenex.ji.adhoc.ViewModelTableGroupMember;
import com.brirenex.ji.adhoc.presenter.InteractiveDataLayoutEngine;
import com.brirenex.ji.adhoc.presenter.InteractiveEngine;
import com.brirenex.ji.adhoc.service.AdhocDataViewServiceTest;
import com.brirenex.ji.adhoc.service.AdhocEngineServiceImpl;
import com.brirenex.ji.adhoc.service.EasyXMLizer;
import com.brirenex.ji.adhoc.strategy.SubFilter;
import com.brirenex.ji.adhoc.view.TableViewModel;
import com.brirenex.ji.war.ProgramFlows;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import net.sf.jasperreports.engine.JRGenericPrintElement;
import net.sf.jasperreports.engine.JasperExportManager;
import net.sf.jasperreports.engine.JasperPrint;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.webflow.context.servlet.ServletExternalContext;
import org.springframework.webflow.core.collection.LocalAttributeMap;
import org.springframework.webflow.executor.FlowExecutionResult;
import org.springframework.webflow.executor.FlowExecutorImpl;
import org.springframework.webflow.test.MockRequestContext;

/**
 * The ad hoc flows of the started program: the designer's start and the dashboard viewer end at the licence gate; the
 * designer behind it opens on a topic of the sample domain (as a table and as a crosstab, whose designer page renders),
 * and a report made from the table's view runs in the viewer of a view's report; the topic's data set the designer's
 * cache page lists and clears (one, then all); the viewer of a view's report turns a legacy ad hoc report unit away;
 * on a topic the topic wizard saves, filters on its (dotted) text and number fields narrow the rows (several fields
 * filtered in one request each get a filter; a filtered view saves with its report, and again under a new label
 * beside it), the table of a distinct count
 * with details hidden shows each group's and the total count, a table of two groups labels each level with its own
 * group, an unknown summary function gets the validator's refusal, and the report of a crosstab view fills with the
 * crosstab's figures under its field's label, the report of a chart view fills with its chart and the chart's figures (which the designer's JSON answer holds), a crosstab filtered on a field off its groups shows the filtered sums, and the designer page asked
 * for again shows the table as the designer changed it, and the crosstab page a Max measure under its summary's name
 * and an empty cell as a no-break space, and the report of a view filtered on a range of dates fills with its rows, and
 * a crosstab view of countries by month of the latest month's quantity (TimeBalanceLast), saved and opened again,
 * shows each country's latest month and each month's sum, and a table's full data (its JSON answer past the last page tells the end), a paper size and the fields tree answer,
 * a crosstab's collapsed country shows once with its sum, marked expandable, until it is toggled open (pivoted, each
 * collapsed country heads its column once in the crosstab's JSON answer), and the report
 * of a crosstab of the year then the month of one date fills with each month's sum, and a table's query recompiled after
 * a change is the one the engine holds;
 * the designer, general and scalable query engine settings pages save their options.
 */
public class AdhocFlowsTest {

    @BeforeClass
    public static void start() throws Exception {
        ProgramFlows.start();
        UserImpl user = new UserImpl();
        user.setUsername("designer");
        ProgramFlows.root.getBean("mtUserAuthorityService", InMemoryUserAuthorityService.class).putUser(null, user);
        SecurityContextHolder.getContext().setAuthentication(
                new UsernamePasswordAuthenticationToken(new MetadataUserDetails(user), null));
    }

    @AfterClass
    public static void stop() throws Exception {
        SecurityContextHolder.clearContext();
        ProgramFlows.stop();
    }

    @Test
    public void theDesignersStartAndTheDashboardViewerEndAtTheLicenceGate() {
        FlowExecutorImpl executor = ProgramFlows.dispatcher.getBean("flowExecutor", FlowExecutorImpl.class);
        Map<String, Object> session = new HashMap<String, Object>();

        FlowExecutionResult adhoc = executor.launchExecution("adhocFlow", new LocalAttributeMap<Object>(), request(session));
        assertTrue(adhoc.isEnded());
        assertEquals("licenseFailed", adhoc.getOutcome().getId());
        assertEquals("Ad hoc views are not included in your licence.", session.remove("unavaibleFeature"));

        FlowExecutionResult dashboard = executor.launchExecution("dashboardRuntimeFlow",
                new LocalAttributeMap<Object>("dashboardResource", "/public/Dashboard"), request(session));
        assertTrue(dashboard.isEnded());
        assertNotNull(session.get("unavaibleFeature"));
    }

    @Test
    public void theDesignerBehindTheGateOpensOnATopicAndItsDataSetIsClearedFromTheCachePage() throws Exception {
        ProgramFlows wizard = new ProgramFlows();
        wizard.launch("queryBuilderFlow", Collections.<String, Object>emptyMap(), "realm", "/domains/SampleDomain");
        wizard.resume("filters", "selectedModel", "[{\"type\":\"ItemGroupType\",\"id\":\"customers\",\"label\":\"Customers\","
                + "\"resourceId\":\"SampleJoin\",\"children\":[{\"type\":\"ItemType\",\"id\":\"customer_city\",\"label\":\"City\","
                + "\"dataType\":\"String\",\"resourceId\":\"SampleJoin.CUSTOMERS.CITY\"}]}]");
        wizard.resume("topic");
        wizard.resume("save", "slTopicLabel", "Cities", "slTopicLocation", "/public", "slTopicDesc", "cities");
        Map<String, Object> session = new HashMap<String, Object>();
        MockRequestContext context = new MockRequestContext();
        context.setExternalContext(request(session, "realm", "%2Fpublic%2FCities"));

        assertEquals("success", ProgramFlows.dispatcher.getBean("adhocAction", AdhocAction.class).initForTopic(context).getId());

        AdhocUnifiedState state = (AdhocUnifiedState) ((InteractiveEngine) session.get("engine")).getState();
        assertEquals("table", state.getMode());
        assertEquals("/public/Cities", session.get("reportURI"));
        assertTrue(state.getFieldManager().getDataSourceService() instanceof SemanticLayerDataSourceService);
        assertEquals(Boolean.TRUE, context.getRequestScope().get("isItDomainReport"));

        // a table of the cities saved as a view, a report made from it, and that report run by the viewer of a view's
        // report, filled from the view's state
        state.insertMeasure(0, "customers.customer_city");
        assertTrue(JasperExportManager.exportReportToXml(savedAndFilled(session, "Cities View", "CitiesReport", "Cities Report")).contains("Oslo"));

        // the crosstab designer opens on the same topic, under the client key the designer's start gave the flow, and its
        // page shows what the flow holds
        Map<String, Object> crosstabSession = new HashMap<String, Object>();
        MockRequestContext crosstab = new MockRequestContext();
        crosstab.setExternalContext(request(crosstabSession, "realm", "%2Fpublic%2FCities", "reportType", "crosstab"));
        crosstab.getFlowScope().put("clientKey", 34L);
        assertEquals("success", ProgramFlows.dispatcher.getBean("adhocAction", AdhocAction.class).initForTopic(crosstab).getId());
        assertEquals("crosstab", ((InteractiveEngine) crosstabSession.get("engine_34")).getState().getMode());
        Map<String, Object> model = new HashMap<String, Object>(crosstab.getFlowScope().asMap());
        model.putAll(crosstab.getRequestScope().asMap());
        String page = ProgramFlows.render(new ModelAndView("modules/adhoc/designer", model),
                (HttpServletRequest) crosstab.getExternalContext().getNativeRequest());
        assertTrue(page, page.contains("<p id=\"mode\">crosstab</p>") && page.contains("<p id=\"reportURI\">/public/Cities</p>"));
        // its main view: the crosstab page, of no groups yet
        assertTrue(page, page.contains("<div id=\"crosstab\">") && page.contains("<tr><th>Totals</th></tr>"));

        ProgramFlows cache = new ProgramFlows();
        cache.launch("designerCacheFlow", Collections.<String, Object>emptyMap());
        Map<?, ?> listed = (Map<?, ?>) ((List<?>) cache.rendered.get("dsList")).get(0);
        assertEquals("/domains/SampleDomain", listed.get("datasourceURI"));
        cache.resume("clearQuery", "id", (String) listed.get("id"));
        assertTrue((String) cache.rendered.get("ajaxResponseModel"),
                ((String) cache.rendered.get("ajaxResponseModel")).contains("\"ADH_270_CACHE_QUERY_CLEARED\""));
        assertNull(ProgramFlows.root.getBean("adhocDataSetCache", DataSetCache.class).getDataSet((String) listed.get("id")));
        cache.resume("back");
        cache.resume("clearAll");
        assertTrue((String) cache.rendered.get("ajaxResponseModel"),
                ((String) cache.rendered.get("ajaxResponseModel")).contains("\"ADH_270_CACHE_All_CLEARED\""));
    }

    @Test
    public void filtersOnAWizardTopicsFieldsNarrowItsRows() throws Exception {
        Map<String, Object> session = designerOnWizardTopic("Sales");
        AdhocUnifiedState state = (AdhocUnifiedState) ((InteractiveEngine) session.get("engine")).getState();
        state.insertMeasure(0, "orders.order_quantity");
        AdhocAjaxController controller = ProgramFlows.dispatcher.getBean("adhocAjaxController", AdhocAjaxController.class);

        for (String field : new String[] {"products.product_category", "orders.order_quantity"}) {
            ServletExternalContext adding = request(session, AdhocAjaxController.ADD_ADHOC_FILTER_EXPRESSION, field);
            controller.addAdhocFilter((HttpServletRequest) adding.getNativeRequest(), (HttpServletResponse) adding.getNativeResponse());
        }
        List<SubFilter> added = state.getRawSubFilterList();
        assertEquals("isAnyValue(products.product_category)", added.get(0).getExpressionString());
        assertEquals("orders.order_quantity in (1 : 5)", added.get(1).getExpressionString());

        // the client's filters as it sends them: the categories Home and Stationery, then quantities 2 to 4
        JSONObject categories = new JSONObject().put("type", "list").put("value", new JSONArray().put("Home").put("Stationery").toString());
        JSONObject quantities = new JSONObject().put("type", "range").put("dataType", "Integer").put("start", "2").put("end", "4");
        int[] rows = new int[2];
        for (int i = 0; i < 2; i++) {
            JSONObject in = new JSONObject().put("type", "function").put("name", "in").put("operands", new JSONArray()
                    .put(new JSONObject().put("type", "variable").put("name", i == 0 ? "products.product_category" : "orders.order_quantity"))
                    .put(i == 0 ? categories : quantities));
            ServletExternalContext applying = request(session, "adhocFilters", new JSONArray().put(new JSONObject()
                    .put("filterId", added.get(i).getId()).put("filterExpression", new JSONArray().put(in).toString())).toString());
            rows[i] = ((TableViewModel) controller.applyAdhocFiltersAndExpression((HttpServletRequest) applying.getNativeRequest(),
                    (HttpServletResponse) applying.getNativeResponse()).getModel().get("viewModel")).getFlattenedData().size();
        }
        // of the 30 orders, 16 are of Home or Stationery products, 11 of them of 2 to 4 items
        assertEquals(16, rows[0]);
        assertEquals(11, rows[1]);
    }

    @Test
    public void severalFieldsInOneRequestEachGetAFilter() throws Exception {
        Map<String, Object> session = designerOnWizardTopic("Filters");
        AdhocUnifiedState state = (AdhocUnifiedState) ((InteractiveEngine) session.get("engine")).getState();
        ServletExternalContext adding = request(session, AdhocAjaxController.ADD_ADHOC_FILTER_EXPRESSION, "orders.order_quantity",
                AdhocAjaxController.ADD_ADHOC_FILTER_EXPRESSION, "customers.customer_country");
        ProgramFlows.dispatcher.getBean("adhocAjaxController", AdhocAjaxController.class)
                .addAdhocFilter((HttpServletRequest) adding.getNativeRequest(), (HttpServletResponse) adding.getNativeResponse());
        List<SubFilter> added = state.getRawSubFilterList();
        assertEquals(2, added.size());
        assertEquals("isAnyValue(customers.customer_country)", added.get(1).getExpressionString());
    }

    @Test
    public void aViewFilteredOnATopicsFieldSavesWithItsReport() throws Exception {
        Map<String, Object> session = designerOnWizardTopic("Nordic");
        AdhocUnifiedState state = (AdhocUnifiedState) ((InteractiveEngine) session.get("engine")).getState();
        state.insertMeasure(0, "orders.order_quantity");
        assertEquals(8, ((TableViewModel) filteredOn(session, "customers.customer_country", "in", new JSONObject().put("type", "list")
                .put("value", new JSONArray().put("Germany").put("Norway").toString()))).getFlattenedData().size());

        AdhocAjaxController controller = ProgramFlows.dispatcher.getBean("adhocAjaxController", AdhocAjaxController.class);
        ServletExternalContext saving = request(session, "aruFolder", "/public", "aruLabel", "Nordic View", "reportLabel", "Nordic Report");
        controller.save((HttpServletRequest) saving.getNativeRequest(), (HttpServletResponse) saving.getNativeResponse());
        AdhocEngineServiceImpl engineService = ProgramFlows.root.getBean("adhocEngineService", AdhocEngineServiceImpl.class);
        assertEquals(1, engineService.getNamesWithLabel("/public", "Nordic View").size());
        assertEquals(1, engineService.getNamesWithLabel("/public", "Nordic Report").size());
        // saved again under a new label, beside the first
        ServletExternalContext savingAs = request(session, "aruFolder", "/public", "aruLabel", "Nordic Copy");
        controller.save((HttpServletRequest) savingAs.getNativeRequest(), (HttpServletResponse) savingAs.getNativeResponse());
        assertEquals("Nordic View", controller.getRepository().getResource(null, "/public/Nordic_View").getLabel());
    }

    @Test
    public void theViewerOfAViewsReportDoesNotRunALegacyAdhocReportUnit() throws Exception {
        AdhocReportUnitImpl legacy = new AdhocReportUnitImpl();
        legacy.setParentFolder("/public");
        legacy.setName("LegacyReport");
        legacy.setLabel("Legacy Report");
        legacy.setDataSourceReference("/domains/SampleDomain");
        legacy.setAdhocState(AdhocDataViewServiceTest.newView(ProgramFlows.root, "legacy").getAdhocState());
        ProgramFlows.root.getBean("adhocEasyXMLizer", EasyXMLizer.class).saveAdhocStateToResource(legacy);
        ProgramFlows.root.getBean("adhocEngineService", AdhocEngineServiceImpl.class).saveDataView(new ExecutionContextImpl(), legacy);

        ProgramFlows flows = new ProgramFlows();
        flows.launch("viewAdhocReportFlow", Collections.<String, Object>singletonMap("reportUnit", "/public/LegacyReport"));

        assertEquals(Boolean.TRUE, flows.rendered.get("isAdhocReportUnit"));
        assertNull(flows.flowScope().get("tempARUParams"));
        assertNull(flows.flowScope().get("reportResult"));
    }

    @Test
    public void theSettingsPagesSaveTheirOptions() {
        PropertiesManagementService properties = ProgramFlows.root.getBean("propertiesManagementService",
                PropertiesManagementService.class);

        ProgramFlows designer = new ProgramFlows();
        designer.launch("designerOptionsFlow", Collections.<String, Object>emptyMap());
        designer.resume("saveSingleProperty", "name", "maxResultSetRows", "value", "0");
        assertEquals("{\"error\":\"JAM_049_ONE_OR_GREATER\",\"optionName\":\"maxResultSetRows\"}",
                designer.rendered.get("ajaxResponseModel"));
        designer.resume("back");
        designer.resume("saveSingleProperty", "name", "maxResultSetRows", "value", "5000");
        assertEquals("5000", properties.getProperty("adhoc.maxResultSetRows"));
        designer.resume("back");
        assertEquals("5000", designer.rendered.get("maxResultSetRows"));

        ProgramFlows general = new ProgramFlows();
        general.launch("generalSettingsFlow", Collections.<String, Object>emptyMap());
        general.resume("saveSingleProperty", "name", "allowJarFileUpload", "value", "false");
        assertEquals("false", properties.getProperty("general.allowJarFileUpload"));

        ProgramFlows engine = new ProgramFlows();
        engine.launch("scalableQueryEngineOptionsFlow", Collections.<String, Object>emptyMap());
        engine.resume("saveSingleProperty", "name", "scalableQueryEngine.retry.maxAttempts", "value", "three");
        assertEquals("{\"error\":\"JAM_019_WHOLE_NUMBER_ERROR\",\"optionName\":\"scalableQueryEngine.retry.maxAttempts\"}",
                engine.rendered.get("ajaxResponseModel"));
        assertNull(properties.getProperty("scalableQueryEngine.retry.maxAttempts"));
    }

    @Test
    public void theReportOfACrosstabViewOnAWizardTopicFillsWithTheCrosstabsFigures() throws Exception {
        Map<String, Object> session = crosstabOnWizardTopic("Countries", "customers.customer_country");
        String filled = JasperExportManager.exportReportToXml(savedAndFilled(session, "Countries View", "CountriesReport", "Countries Report"));
        // each country's quantity and the total, as the sample's orders add up
        String texts = filled.replaceAll("(?s).*?<!\\[CDATA\\[(.*?)]]>", "$1|");
        assertTrue(texts, texts.contains("Denmark|Quantity|13|France|Quantity|9|Germany|Quantity|16|Norway|Quantity|6|"
                + "Spain|Quantity|17|UK|Quantity|25|Totals|Quantity|86|"));
        // its row header the field's label, as through viewReportFlow (was: customers.customer_country)
        assertTrue(texts, texts.contains("|Country|Measures|Denmark|"));
    }

    @Test
    public void theReportOfAChartViewOnAWizardTopicFills() throws Exception {
        Map<String, Object> session = crosstabOnWizardTopic("Charted", "customers.customer_country");
        ServletExternalContext switching = request(session, "_mode", "ichart");
        String answer = ProgramFlows.render(ProgramFlows.dispatcher.getBean("adhocAjaxController", AdhocAjaxController.class)
                .switchMode((HttpServletRequest) switching.getNativeRequest(), (HttpServletResponse) switching.getNativeResponse()),
                (HttpServletRequest) switching.getNativeRequest());
        // the designer's answer, the chart's JSON as the dispatcher's views write it: each country's quantity and the total
        assertEquals("[[13.0],[9.0],[16.0],[6.0],[17.0],[25.0],[86.0]]", new ObjectMapper().readTree(answer).get("queryData").get("data").toString());
        // the chart, filled from the chart's unrolled data (was: no column ORDERS.QUANTITY)
        Object chart = savedAndFilled(session, "Charted View", "ChartedReport", "Charted Report").getPages().get(0).getElements().get(0);
        assertTrue(chart instanceof JRGenericPrintElement);
        // its data parameter carries each country's quantity and the total, as from the repository (was: null)
        String data = String.valueOf(((JRGenericPrintElement) chart).getParameterValue("_JRS_ADHOC_QUERY_DATA"));
        assertTrue(data, data.endsWith("\"data\":[[13.0],[9.0],[16.0],[6.0],[17.0],[25.0],[86.0]]}"));
    }

    @Test
    public void aDashboardFramesViewSwitchedToACrosstabStaysADashboardFrame() throws Exception {
        Map<String, Object> session = designerOnWizardTopic("Framed");
        ((InteractiveDataLayoutEngine) session.get("engine")).setForDashboard(true);
        ServletExternalContext switching = request(session, "_mode", "crosstab");
        ProgramFlows.dispatcher.getBean("adhocAjaxController", AdhocAjaxController.class)
                .switchMode((HttpServletRequest) switching.getNativeRequest(), (HttpServletResponse) switching.getNativeResponse());
        // the crosstab's engine, still the dashboard frame's (was: the designer's)
        assertEquals("crosstab", ((InteractiveEngine) session.get("engine")).getState().getMode());
        assertTrue(((InteractiveEngine) session.get("engine")).isForDashboard());
    }

    @Test
    public void aTableOfADistinctCountWithDetailsHiddenShowsEachCountrysAndTheTotal() throws Exception {
        Map<String, Object> session = designerOnWizardTopic("Categories");
        AdhocUnifiedState state = (AdhocUnifiedState) ((InteractiveEngine) session.get("engine")).getState();
        state.insertGroup("customers.customer_country", 0);
        state.insertMeasure(0, "orders.order_quantity");
        state.insertMeasure(1, "products.product_category");
        TableViewModel model = summarizedWithDetailsHidden(session, "1", "CountDistinct");
        // a footer per country (Norway's two orders are of one category), and the totals: 86 items of 3 categories
        assertEquals(6, model.getFlattenedData().size());
        ViewModelTableGroupMember footer = (ViewModelTableGroupMember) model.getFlattenedData().get(3);
        List<ViewModelMember> norway = footer.getGroupSummaryRow().getChildMembers();
        assertEquals("Norway 6 1", footer.getFormattedValue() + " " + ((ViewModelTableCellMember) norway.get(1)).getFormattedContent() + " " + ((ViewModelTableCellMember) norway.get(2)).getFormattedContent());
        List<ViewModelMember> totals = model.getSummaryRow().getChildMembers();
        assertEquals("86 3", ((ViewModelTableCellMember) totals.get(1)).getFormattedContent() + " " + ((ViewModelTableCellMember) totals.get(2)).getFormattedContent());
    }

    @Test
    public void theReportOfAViewFilteredOnADateRangeFillsWithItsRows() throws Exception {
        Map<String, Object> session = designerOnWizardTopic("Dated");
        AdhocUnifiedState state = (AdhocUnifiedState) ((InteractiveEngine) session.get("engine")).getState();
        state.insertMeasure(0, "orders.order_date");
        filteredOn(session, "orders.order_date", "betweenDates", new JSONObject().put("type", "literal").put("dataType", "Date").put("value", "2023-02-01"),
                new JSONObject().put("type", "literal").put("dataType", "Date").put("value", "2023-02-28"));

        // the report's filter parameters are date ranges of the view's dates; it fills with February's 6 orders
        String filled = JasperExportManager.exportReportToXml(savedAndFilled(session, "Dated View", "DatedReport", "Dated Report"));
        assertEquals(filled, 6, filled.split("<!\\[CDATA\\[Feb \\d+, 2023]]>", -1).length - 1);
        assertEquals(filled, 6, filled.split(", 2023]]>", -1).length - 1);
    }

    @Test
    public void aTableOfTwoGroupsLabelsEachLevelWithItsOwnGroup() throws Exception {
        Map<String, Object> session = designerOnWizardTopic("Groups");
        AdhocUnifiedState state = (AdhocUnifiedState) ((InteractiveEngine) session.get("engine")).getState();
        state.insertGroup("customers.customer_country", 0);
        state.insertGroup("products.product_category", 1);
        state.insertMeasure(0, "orders.order_quantity");
        List<ViewModelMember> rows = summarizedWithDetailsHidden(session, "0", "Sum").getFlattenedData();
        // Denmark's header, then a footer for each category of its orders
        String labels = "";
        for (int i = 0; i < 4; i++) labels += ((ViewModelTableGroupMember) rows.get(i)).getFormattedValue() + " ";
        assertEquals("Denmark Furniture Home Stationery ", labels);
    }

    @Test
    public void aTablesQueryRecompiledAfterAChangeIsTheOneTheEngineHolds() throws Exception {
        Map<String, Object> session = designerOnWizardTopic("Recompiled");
        InteractiveDataLayoutEngine engine = (InteractiveDataLayoutEngine) session.get("engine");
        ((AdhocUnifiedState) engine.getState()).insertMeasure(0, "orders.order_quantity");
        AdhocEngineServiceImpl engineService = ProgramFlows.root.getBean("adhocEngineService", AdhocEngineServiceImpl.class);
        engine.recompileQuery(engineService.getDataStrategy(engine.getState()));
        assertNotNull(engine.getCompiledQuery());
        ((AdhocUnifiedState) engine.getState()).insertMeasure(1, "products.product_category");
        // the query of the changed table replaces the one held (was: the first kept)
        assertTrue(engine.recompileQuery(engineService.getDataStrategy(engine.getState())).get() == engine.getCompiledQuery());
    }

    /** The designer adds a filter on {@code field} and applies it as the client sends it: {@code function} of the field and {@code operands}. */
    private static Object filteredOn(Map<String, Object> session, String field, String function, JSONObject... operands) throws Exception {
        AdhocAjaxController controller = ProgramFlows.dispatcher.getBean("adhocAjaxController", AdhocAjaxController.class);
        ServletExternalContext adding = request(session, AdhocAjaxController.ADD_ADHOC_FILTER_EXPRESSION, field);
        controller.addAdhocFilter((HttpServletRequest) adding.getNativeRequest(), (HttpServletResponse) adding.getNativeResponse());
        JSONArray args = new JSONArray().put(new JSONObject().put("type", "variable").put("name", field));
        for (JSONObject operand : operands) {
            args.put(operand);
        }
        List<SubFilter> filters = ((AdhocUnifiedState) ((InteractiveEngine) session.get("engine")).getState()).getRawSubFilterList();
        ServletExternalContext applying = request(session, "adhocFilters", new JSONArray().put(new JSONObject().put("filterId", filters.get(filters.size() - 1).getId())
                .put("filterExpression", new JSONArray().put(new JSONObject().put("type", "function").put("name", function).put("operands", args)).toString())).toString());
        return controller.applyAdhocFiltersAndExpression((HttpServletRequest) applying.getNativeRequest(),
                (HttpServletResponse) applying.getNativeResponse()).getModel().get("viewModel");
    }

    /** The designer's table controller sets the summary function of measure {@code i}, then hides the details. */
    private static TableViewModel summarizedWithDetailsHidden(Map<String, Object> session, String i, String function) throws Exception {
        AdhocTableAjaxController table = ProgramFlows.dispatcher.getBean("adhocTableAjaxController", AdhocTableAjaxController.class);
        ServletExternalContext counting = request(session, "i", i, "sf", function);
        table.setColumnSummaryFunction((HttpServletRequest) counting.getNativeRequest(), (HttpServletResponse) counting.getNativeResponse());
        ServletExternalContext hiding = request(session, "mode", "t");
        return (TableViewModel) table.toggleGridMode((HttpServletRequest) hiding.getNativeRequest(),
                (HttpServletResponse) hiding.getNativeResponse()).getModel().get("viewModel");
    }

    @Test
    public void anUnknownSummaryFunctionIsRefusedByTheValidator() throws Exception {
        Map<String, Object> session = designerOnWizardTopic("Unknown");
        AdhocUnifiedState state = (AdhocUnifiedState) ((InteractiveEngine) session.get("engine")).getState();
        state.insertGroup("customers.customer_country", 0);
        state.insertMeasure(0, "orders.order_quantity");
        try {
            summarizedWithDetailsHidden(session, "0", "CountDistinctly");
            fail();
        } catch (QueryValidationException e) {
            assertTrue(e.getMessage(), e.getMessage().startsWith("[query.field.aggregate.function.is.unknown"));
        }
    }

    @Test
    public void aTableOfACountOfATextFieldWithDetailsHiddenShowsTheTotal() throws Exception {
        Map<String, Object> session = designerOnWizardTopic("Orders");
        AdhocUnifiedState state = (AdhocUnifiedState) ((InteractiveEngine) session.get("engine")).getState();
        state.insertGroup("customers.customer_country", 0);
        state.insertMeasure(0, "products.product_category");
        TableViewModel model = summarizedWithDetailsHidden(session, "0", "Count");
        // 30 orders, Norway's 2 of them
        ViewModelTableGroupMember footer = (ViewModelTableGroupMember) model.getFlattenedData().get(3);
        assertEquals("Norway 2", footer.getFormattedValue() + " " + ((ViewModelTableCellMember) footer.getGroupSummaryRow().getChildMembers().get(1)).getFormattedContent());
        assertEquals("30", ((ViewModelTableCellMember) model.getSummaryRow().getChildMembers().get(1)).getFormattedContent());
    }

    @Test
    public void aCrosstabFilteredOnAFieldOffItsGroupsShowsTheFilteredSums() throws Exception {
        Map<String, Object> session = crosstabOnWizardTopic("Germany", "products.product_category");
        CrosstabViewModel model = (CrosstabViewModel) filteredOn(session, "customers.customer_country", "in", new JSONObject().put("type", "list")
                .put("value", new JSONArray().put("Germany").put("Norway").toString()));
        // the orders of German and Norwegian customers, by category: not grouped in the database, where the country is not grouped
        String sums = "";
        for (CrosstabViewModel.CrosstabRow row : model.getDetailRows()) {
            sums += row.getRowHeaders().get(0).getLabel() + " " + row.getCells().get(0).getCellValue() + "|";
        }
        assertEquals("Furniture 11|Home 9|Stationery 2|Totals 22|", sums);
        // its report fills with the same sums, in the measure's declared type
        String filled = JasperExportManager.exportReportToXml(savedAndFilled(session, "Germany View", "GermanyReport", "Germany Report"));
        String texts = filled.replaceAll("(?s).*?<!\\[CDATA\\[(.*?)]]>", "$1|");
        assertTrue(texts, texts.contains("Furniture|Quantity|11|Home|Quantity|9|Stationery|Quantity|2|Totals|Quantity|22|"));
    }

    @Test
    public void theDesignerPageShowsTheViewAsTheTableDesignerChangedIt() throws Exception {
        Map<String, Object> session = designerOnWizardTopic("Reloaded");
        ((AdhocUnifiedState) ((InteractiveEngine) session.get("engine")).getState()).insertMeasure(0, "products.product_category");
        ServletExternalContext inserting = request(session, "i", "1", "f[]", "orders.order_quantity");
        ProgramFlows.dispatcher.getBean("adhocTableAjaxController", AdhocTableAjaxController.class)
                .insertColumn((HttpServletRequest) inserting.getNativeRequest(), (HttpServletResponse) inserting.getNativeResponse());

        // the designer page asked for again (no view model in the request): the table the engine holds now
        String page = ProgramFlows.render(new ModelAndView("modules/adhoc/designer", "mainViewName", "modules/adhoc/report"),
                (HttpServletRequest) request(session).getNativeRequest());
        assertTrue(page, page.contains("<th>Category</th><th>Quantity</th>") && page.contains("<p>30 rows</p>"));
    }

    @Test
    public void theCrosstabPageShowsAnEmptyCellAsANoBreakSpace() throws Exception {
        Map<String, Object> session = crosstabOnWizardTopic("Empty", "customers.customer_country");
        ((AdhocUnifiedState) ((InteractiveEngine) session.get("engine")).getState()).setMeasureFunction("Max", 0);
        HttpServletRequest inserting = (HttpServletRequest) request(session, "f", "products.product_category", "i", "0").getNativeRequest();
        // the crosstab page (the designer page's main view) of the view model the crosstab answers with
        String page = ProgramFlows.render(new ModelAndView("modules/adhoc/crosstab", ProgramFlows.dispatcher.getBean("adhocCrosstabAjaxController",
                AdhocCrosstabAjaxController.class).insertColumnGroup(inserting, null).getModel()), inserting);
        // Norway's orders (the highest of 5) are all of furniture: its home and stationery cells are empty
        assertTrue(page, page.contains("<tr><th>Norway</th><th>Quantity (Highest)</th><td>5</td><td>&#160;</td><td>&#160;</td><td>5</td></tr>"));
        // with Category's count, the measures sorted by label: the state's first and the crosstab's two
        AdhocCrosstabAjaxController crosstab = ProgramFlows.dispatcher.getBean("adhocCrosstabAjaxController", AdhocCrosstabAjaxController.class);
        crosstab.insertMeasure((HttpServletRequest) request(session, "measure", "products.product_category").getNativeRequest(), null);
        List<CrosstabViewModel.CrosstabRow> rows = ((CrosstabViewModel) crosstab.headerMeasureSortControlClicked((HttpServletRequest) request(session,
                "axis", "row", "sortType", "asc").getNativeRequest(), null).getModel().get("viewModel")).getDetailRows();
        assertEquals("Category Category Quantity (Highest)", ((AdhocUnifiedState) ((InteractiveEngine) session.get("engine")).getState()).getMeasure(0).getLabel()
                + " " + rows.get(0).getRowHeaders().get(1).getLabel() + " " + rows.get(1).getRowHeaders().get(1).getLabel());
    }

    @Test
    public void aCrosstabViewOfALatestMonthsQuantityOpensWithEachCountrysLatestMonth() throws Exception {
        Map<String, Object> session = crosstabOnWizardTopic("Balance", "customers.customer_country");
        AdhocCrosstabAjaxController crosstab = ProgramFlows.dispatcher.getBean("adhocCrosstabAjaxController", AdhocCrosstabAjaxController.class);
        crosstab.insertColumnGroup((HttpServletRequest) request(session, "f", "orders.order_date", "i", "0").getNativeRequest(), null);
        crosstab.setColumnGroupCategorizer((HttpServletRequest) request(session, "cat", "month", "i", "0").getNativeRequest(), null);
        // the measure's time function, kept in the designer's state (no designer action sets it)
        ((AdhocUnifiedState) ((InteractiveEngine) session.get("engine")).getState()).setMeasureTimeFunction("TimeBalanceLast", 0);
        // the rows sorted by country, descending, then by the totals, descending (was: the view did not open again, its sort had no axis;
        // then it opened in label order, the sorts' levels, paths and directions not saved)
        crosstab.headerSortControlClicked((HttpServletRequest) request(session, "axis", "row", "sortType", "desc", "dimension", "customers.customer_country",
                "level", "customers.customer_country").getNativeRequest(), null);
        crosstab.groupSortControlClicked((HttpServletRequest) request(session, "sortType", "desc", "path", "/(All)").getNativeRequest(), null);
        ServletExternalContext saving = request(session, "aruFolder", "/public", "aruLabel", "Balance View");
        AdhocAjaxController designer = ProgramFlows.dispatcher.getBean("adhocAjaxController", AdhocAjaxController.class);
        designer.save((HttpServletRequest) saving.getNativeRequest(), (HttpServletResponse) saving.getNativeResponse());

        // the saved view, as the designer's start reads it from the repository, opened again under the client key the start gives the flow
        Map<String, Object> again = new HashMap<String, Object>(Collections.singletonMap("adhocReport_35", designer.getRepository().getResource(null, "/public/Balance_View")));
        MockRequestContext context = new MockRequestContext();
        context.setExternalContext(request(again));
        context.getFlowScope().put("clientKey", 35L);
        assertEquals("success", ProgramFlows.dispatcher.getBean("adhocAction", AdhocAction.class).initForExistingReport(context).getId());
        CrosstabViewModel model = (CrosstabViewModel) crosstab.test((HttpServletRequest) request(again, "clientKey", "35").getNativeRequest(), null).getModel().get("viewModel");
        // each country's total is its latest month's quantity, the rows still sorted by it (ties by country), the grand total theirs added up; a month keeps its sum (UK's February 12)
        String totals = "";
        for (CrosstabViewModel.CrosstabRow row : model.getDetailRows()) {
            totals += row.getRowHeaders().get(0).getLabel() + " " + row.getCells().get(row.getCells().size() - 1).getCellValue() + "|";
        }
        assertEquals("UK 5|Norway 5|Germany 3|Denmark 3|Spain 1|France 1|Totals 18|", totals);
        assertEquals("12", model.getDetailRows().get(0).getCells().get(1).getCellValue());
    }

    @Test
    public void aTablesFullDataAPaperSizeAndTheFieldsTreeAnswer() throws Exception {
        Map<String, Object> session = designerOnWizardTopic("Letter");
        ((AdhocUnifiedState) ((InteractiveEngine) session.get("engine")).getState()).insertMeasure(0, "orders.order_quantity");
        ((AdhocUnifiedState) ((InteractiveEngine) session.get("engine")).getState()).setProperty("maxViewModelRows", "8");
        AdhocAjaxController controller = ProgramFlows.dispatcher.getBean("adhocAjaxController", AdhocAjaxController.class);
        AdhocTableAjaxController table = ProgramFlows.dispatcher.getBean("adhocTableAjaxController", AdhocTableAjaxController.class);

        ServletExternalContext full = request(session, "datasize", "full");
        // the full data, 8 rows a page: the 30 orders come as 8, 8, 8 and 6
        String pages = "" + ((TableViewModel) controller.toggleAdhocDataSetSize((HttpServletRequest) full.getNativeRequest(),
                (HttpServletResponse) full.getNativeResponse()).getModel().get("viewModel")).getFlattenedData().size();
        for (int page = 0; page < 3; page++) {
            ServletExternalContext more = request(session);
            pages += " " + ((TableViewModel) table.fetchMoreRows((HttpServletRequest) more.getNativeRequest(),
                    (HttpServletResponse) more.getNativeResponse()).getModel().get("viewModel")).getFlattenedData().size();
        }
        assertEquals("8 8 8 6", pages);
        // past the last page, the rows' answer, the JSON the dispatcher's views write: no rows, the end of the data and its 30 rows (was: 29)
        ServletExternalContext end = request(session);
        JsonNode rows = new ObjectMapper().readTree(ProgramFlows.render(table.fetchMoreRows((HttpServletRequest) end.getNativeRequest(),
                (HttpServletResponse) end.getNativeResponse()), (HttpServletRequest) end.getNativeRequest()));
        assertEquals("0 true 30", rows.get("table").get("flattenedData").size() + " " + rows.get("endOfFile") + " " + rows.get("fullRowsCount"));
        ServletExternalContext legal = request(session, "s", "legal");
        controller.setPaperSize((HttpServletRequest) legal.getNativeRequest(), (HttpServletResponse) legal.getNativeResponse());
        assertEquals(1008, ((InteractiveEngine) session.get("engine")).getState().getPaperLength());
        // the new view's page, no orientation chosen yet, legal in portrait (was: left at letter's 792)
        assertEquals(1008, ((InteractiveEngine) session.get("engine")).getState().getPageHeight());
        ServletExternalContext tree = request(session);
        // the topic's category, country, quantity and order date
        assertEquals(4, ((JSONArray) ((Map<?, ?>) controller.updateAvailableTree((HttpServletRequest) tree.getNativeRequest(),
                (HttpServletResponse) tree.getNativeResponse()).getModel().get("viewModel")).get("allColumns")).length());
    }

    @Test
    public void aCrosstabsCollapsedCountryShowsOnceWithItsSumUntilToggledOpen() throws Exception {
        Map<String, Object> session = crosstabOnWizardTopic("Collapsed", "customers.customer_country");
        AdhocCrosstabAjaxController crosstab = ProgramFlows.dispatcher.getBean("adhocCrosstabAjaxController", AdhocCrosstabAjaxController.class);
        crosstab.insertRowGroup((HttpServletRequest) request(session, "f", "products.product_category", "i", "1").getNativeRequest(), null);
        CrosstabViewModel model = (CrosstabViewModel) crosstab.toggleExpandCollapseForRow(
                (HttpServletRequest) request(session, "nodePath", "/Norway").getNativeRequest(), null).getModel().get("viewModel");
        // the country level starts collapsed: a row of each country's sum; Norway toggled open, its one category and its total
        String rows = "";
        String marks = "";
        for (CrosstabViewModel.CrosstabRow row : model.getDetailRows()) {
            for (CrosstabViewModel.CrosstabHeader header : row.getRowHeaders()) {
                rows += header == null ? "" : header.getLabel() + " ";
            }
            rows += row.getCells().get(0).getCellValue() + "|";
            CrosstabViewModel.OLAPCrosstabHeader country = (CrosstabViewModel.OLAPCrosstabHeader) row.getRowHeaders().get(0);
            marks += country == null ? "" : country.getLabel() + (country.isExpandable() ? " expandable" : "") + (country.isExpanded() ? " expanded" : "") + "|";
        }
        assertEquals("Denmark Quantity 13|France Quantity 9|Germany Quantity 16|Norway Furniture Quantity 6|Totals Quantity 6|"
                + "Spain Quantity 17|UK Quantity 25|Totals Quantity 86|", rows);
        // each collapsed country keeps its categories folded away, which mark it expandable, not expanded (it shows its
        // measures); Norway toggled open, expanded; the totals never expandable
        assertEquals("Denmark expandable|France expandable|Germany expandable|Norway expandable expanded|"
                + "Spain expandable|UK expandable|Totals|", marks);
        // pivoted, the countries head the columns, Norway still open: the designer's JSON answer (crosstab.json) heads each country once, and the totals, and has data (was: hasNoData)
        HttpServletRequest pivoting = (HttpServletRequest) request(session).getNativeRequest();
        JsonNode pivoted = new ObjectMapper().readTree(ProgramFlows.render(crosstab.pivot(pivoting, null), pivoting));
        assertEquals("[Denmark, France, Germany, Norway, Spain, UK, Totals] false", pivoted.at("/crosstab/headerRows/0").findValuesAsText("label") + " " + pivoted.get("hasNoData"));
    }

    @Test
    public void theReportOfACrosstabOfTheYearThenTheMonthOfOneDateFillsWithEachMonth() throws Exception {
        Map<String, Object> session = crosstabOnWizardTopic("Twice", "orders.order_date");
        AdhocCrosstabAjaxController crosstab = ProgramFlows.dispatcher.getBean("adhocCrosstabAjaxController", AdhocCrosstabAjaxController.class);
        crosstab.setRowGroupCategorizer((HttpServletRequest) request(session, "cat", "year", "i", "0").getNativeRequest(), null);
        crosstab.expandLevel((HttpServletRequest) request(session, "f", "orders.order_date", "level", "orders.order_date").getNativeRequest(), null);
        // the second group of the order date (its level renamed orders.order_date_1), by month
        crosstab.insertRowGroup((HttpServletRequest) request(session, "f", "orders.order_date", "i", "1").getNativeRequest(), null);
        crosstab.setRowGroupCategorizer((HttpServletRequest) request(session, "cat", "month", "i", "1").getNativeRequest(), null);
        String filled = JasperExportManager.exportReportToXml(savedAndFilled(session, "Twice View", "TwiceReport", "Twice Report"));
        String texts = filled.replaceAll("(?s).*?<!\\[CDATA\\[(.*?)]]>", "$1|");
        assertTrue(texts, texts.contains("2023|January 2023|Quantity|6|February 2023|Quantity|14|") && texts.contains("December 2023|Quantity|7|Totals|Quantity|86|"));
    }

    /** The designer on a topic the wizard saves, switched to a crosstab of the sum of quantity by {@code group}. */
    private static Map<String, Object> crosstabOnWizardTopic(String label, String group) throws Exception {
        Map<String, Object> session = designerOnWizardTopic(label);
        AdhocUnifiedState state = (AdhocUnifiedState) ((InteractiveEngine) session.get("engine")).getState();
        state.insertGroup(group, 0);
        state.insertMeasure(0, "orders.order_quantity");
        ServletExternalContext switching = request(session, "_mode", "crosstab");
        ProgramFlows.dispatcher.getBean("adhocAjaxController", AdhocAjaxController.class)
                .switchMode((HttpServletRequest) switching.getNativeRequest(), (HttpServletResponse) switching.getNativeResponse());
        return session;
    }

    /** The designer's view saved in /public, a report made from it, and that report filled by the viewer of a view's report. */
    private static JasperPrint savedAndFilled(Map<String, Object> session, String viewLabel, String reportName, String reportLabel) throws Exception {
        ServletExternalContext saving = request(session, "aruFolder", "/public", "aruLabel", viewLabel);
        ProgramFlows.dispatcher.getBean("adhocAjaxController", AdhocAjaxController.class)
                .save((HttpServletRequest) saving.getNativeRequest(), (HttpServletResponse) saving.getNativeResponse());
        ServletExternalContext generating = request(session, "data", "{\"name\":\"" + reportName + "\",\"label\":\"" + reportLabel + "\","
                + "\"location\":\"/public\",\"sourceURI\":\"" + ((AdhocDataView) session.get("adhocReport")).getURIString() + "\"}");
        ProgramFlows.dispatcher.getBean("reportGeneratorController", ReportGeneratorController.class)
                .generate((HttpServletRequest) generating.getNativeRequest(), (HttpServletResponse) generating.getNativeResponse());
        ProgramFlows viewer = new ProgramFlows();
        viewer.launch("viewAdhocReportFlow", Collections.<String, Object>singletonMap("reportUnit", "/public/" + reportName));
        return ((ReportUnitResult) viewer.flowScope().get("reportResult")).getJasperPrint();
    }

    /** The designer (a table) opened on a topic the topic wizard saves from the sample domain's category, country, quantity and order date. */
    private static Map<String, Object> designerOnWizardTopic(String label) throws Exception {
        ProgramFlows wizard = new ProgramFlows();
        wizard.launch("queryBuilderFlow", Collections.<String, Object>emptyMap(), "realm", "/domains/SampleDomain");
        wizard.resume("filters", "selectedModel", "[{\"type\":\"ItemGroupType\",\"id\":\"products\",\"label\":\"Products\","
                + "\"resourceId\":\"SampleJoin\",\"children\":[{\"type\":\"ItemType\",\"id\":\"product_category\",\"label\":\"Category\","
                + "\"dataType\":\"String\",\"resourceId\":\"SampleJoin.PRODUCTS.CATEGORY\"}]},{\"type\":\"ItemGroupType\",\"id\":\"customers\","
                + "\"label\":\"Customers\",\"resourceId\":\"SampleJoin\",\"children\":[{\"type\":\"ItemType\",\"id\":\"customer_country\","
                + "\"label\":\"Country\",\"dataType\":\"String\",\"resourceId\":\"SampleJoin.CUSTOMERS.COUNTRY\"}]},{\"type\":\"ItemGroupType\","
                + "\"id\":\"orders\",\"label\":\"Orders\",\"resourceId\":\"SampleJoin\",\"children\":[{\"type\":\"ItemType\","
                + "\"id\":\"order_quantity\",\"label\":\"Quantity\",\"dataType\":\"Integer\",\"resourceId\":\"SampleJoin.ORDERS.QUANTITY\"},"
                + "{\"type\":\"ItemType\",\"id\":\"order_date\",\"label\":\"Order Date\",\"dataType\":\"Date\",\"resourceId\":\"SampleJoin.ORDERS.ORDER_DATE\"}]}]");
        wizard.resume("topic");
        wizard.resume("save", "slTopicLabel", label, "slTopicLocation", "/public", "slTopicDesc", label);
        Map<String, Object> session = new HashMap<String, Object>();
        MockRequestContext context = new MockRequestContext();
        context.setExternalContext(request(session, "realm", "%2Fpublic%2F" + label));
        assertEquals("success", ProgramFlows.dispatcher.getBean("adhocAction", AdhocAction.class).initForTopic(context).getId());
        return session;
    }

    /** A request of the browser's session (attributes in session) with its parameters (name, value, name, value...). */
    private static ServletExternalContext request(Map<String, Object> session, String... parameters) {
        ServletContext servletContext = ProgramFlows.root.getServletContext();
        Map<String, String[]> parameterMap = new HashMap<String, String[]>();
        for (int i = 0; i < parameters.length; i += 2) {
            String[] values = parameterMap.getOrDefault(parameters[i], new String[0]);
            parameterMap.put(parameters[i], Arrays.copyOf(values, values.length + 1));
            parameterMap.get(parameters[i])[values.length] = parameters[i + 1];
        }
        Map<String, Object> attributes = new HashMap<String, Object>();
        HttpSession httpSession = (HttpSession) Proxy.newProxyInstance(HttpSession.class.getClassLoader(),
                new Class<?>[] {HttpSession.class}, (proxy, method, args) -> {
                    switch (method.getName()) {
                    case "getAttribute": return session.get(args[0]);
                    case "setAttribute": return session.put((String) args[0], args[1]);
                    case "removeAttribute": return session.remove(args[0]);
                    case "getAttributeNames": return Collections.enumeration(session.keySet());
                    case "getServletContext": return servletContext;
                    default: return defaultValue(method.getReturnType());
                    }
                });
        HttpServletRequest request = (HttpServletRequest) Proxy.newProxyInstance(HttpServletRequest.class.getClassLoader(),
                new Class<?>[] {HttpServletRequest.class}, (proxy, method, args) -> {
                    switch (method.getName()) {
                    case "getParameter": return parameterMap.containsKey(args[0]) ? parameterMap.get(args[0])[0] : null;
                    case "getParameterValues": return parameterMap.get(args[0]);
                    case "getParameterNames": return Collections.enumeration(parameterMap.keySet());
                    case "getParameterMap": return parameterMap;
                    case "getAttribute": return attributes.get(args[0]);
                    case "setAttribute": return attributes.put((String) args[0], args[1]);
                    case "removeAttribute": return attributes.remove(args[0]);
                    case "getAttributeNames": return Collections.enumeration(attributes.keySet());
                    case "getSession": return httpSession;
                    case "getRequestDispatcher": return Proxy.newProxyInstance(RequestDispatcher.class.getClassLoader(),
                            new Class<?>[] {RequestDispatcher.class}, (dispatcher, call, callArgs) -> null);
                    default: return defaultValue(method.getReturnType());
                    }
                });
        HttpServletResponse response = (HttpServletResponse) Proxy.newProxyInstance(HttpServletResponse.class.getClassLoader(),
                new Class<?>[] {HttpServletResponse.class}, (proxy, method, args) -> defaultValue(method.getReturnType()));
        return new ServletExternalContext(servletContext, request, response);
    }

    private static Object defaultValue(Class<?> type) {
        return type == boolean.class ? Boolean.FALSE : type == int.class ? Integer.valueOf(0) : null;
    }
}
