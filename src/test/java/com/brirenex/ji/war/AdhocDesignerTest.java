/*
 * Drives the ad hoc designer's controllers, taken from the started program's dispatcher context,
 * as a browser session would. Each test takes a fresh unsaved view's state from
 * AdhocDataViewServiceTest.newView and uses designer() to put an interactive engine for that state
 * into a fixture session under "engine". It then calls one controller method with the fixture
 * request. It checks the result in the state itself, in session or request attributes, in the
 * repository bean "easyXMLizedRepository", or in the page that ProgramFlows.render produces from
 * the returned model. The program is started and a user signed in once for the class, and both are
 * undone after all tests.
 */
package com.brirenex.ji.war;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.brirenex.jasperserver.api.metadata.common.service.RepositoryService;
import com.brirenex.jasperserver.api.metadata.jasperreports.domain.ReportUnit;
import com.brirenex.ji.adhoc.AdhocDataView;
import com.brirenex.ji.adhoc.CrosstabViewModel;
import com.brirenex.ji.adhoc.AdhocReportUnit;
import com.brirenex.ji.adhoc.AdhocState;
import com.brirenex.ji.adhoc.AdhocUnifiedState;
import com.brirenex.ji.adhoc.action.AdhocAjaxController;
import com.brirenex.ji.adhoc.action.AdhocChartAjaxController;
import com.brirenex.ji.adhoc.action.AdhocCrosstabAjaxController;
import com.brirenex.ji.adhoc.action.AdhocIntelligentChartAjaxController;
import com.brirenex.ji.adhoc.action.AdhocTableAjaxController;
import com.brirenex.ji.adhoc.action.ReportGeneratorController;
import com.brirenex.ji.adhoc.presenter.InteractiveCrosstabEngine;
import com.brirenex.ji.adhoc.presenter.InteractiveEngineFactory;
import com.brirenex.ji.adhoc.service.AdhocDataViewServiceTest;
import com.brirenex.ji.adhoc.strategy.SubFilter;
import com.brirenex.ji.adhoc.view.IntelligentChartViewModel;
import com.brirenex.ji.adhoc.view.TableViewModel;

import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.web.servlet.ModelAndView;

/**
 * The ad hoc designer of the started program, called behind its request monitor (whose end the licence aspect checks):
 * a designer session over the sample domain saves its view into the repository (and a temporary one), a filter added
 * and applied narrows its rows, a table switches to the crosstab, its table, chart, crosstab and
 * intelligent chart designers change the view (a crosstab cell drills through to a table filtered on its path), and a
 * report is made from the view and shown. The designer's report page and its ajax answers render as the start renders them,
 * and so does the export page of a view.
 */
public class AdhocDesignerTest {

    /**
     * Runs once for the class, so every test shares one started program and its repository
     * contents.
     */
    @BeforeClass
    public static void start() throws Exception {
        ProgramFlows.start();
        // the designer's requests come from a signed-in user
        ProgramFlows.signIn("designer");
    }

    @AfterClass
    public static void stop() throws Exception {
        // Clears the signed-in user so that it does not carry over to other test classes in the
        // same JVM, then stops the program.
        SecurityContextHolder.clearContext();
        ProgramFlows.stop();
    }

    @Test
    public void theDesignersViewIsSavedIntoTheRepository() throws Exception {
        // The unsaved view's state starts grouped on customer_country with an order_quantity
        // measure, as the assertions below show.
        AdhocState designerState = AdhocDataViewServiceTest.newView(ProgramFlows.root, "unsaved").getAdhocState();
        // the measure's mask a designer state carries (no mask bundle is configured)
        ((AdhocUnifiedState) designerState).getMeasure(0).setMask("#,##0");
        // The "save" action puts the view in the folder given by aruFolder under the label given
        // by aruLabel.
        ServletFixtures.Request request = designer(designerState)
                .param("action", "save").param("aruFolder", "/public/adhoc").param("aruLabel", "Designer View");

        ProgramFlows.dispatcher.getBean("adhocAjaxController", AdhocAjaxController.class)
                .save(request.request, new ServletFixtures.Response().response);

        // The saved view is read back from the repository by the URI left on the session's
        // "adhocReport", so the checks below see what was persisted rather than the in-memory
        // copy.
        String uri = ((AdhocDataView) request.session.attributes.get("adhocReport")).getURIString();
        AdhocDataView view = (AdhocDataView) ProgramFlows.root.getBean("easyXMLizedRepository", RepositoryService.class)
                .getResource(null, uri);
        AdhocUnifiedState state = (AdhocUnifiedState) view.getAdhocState();
        assertEquals("/public/adhoc", view.getParentFolder());
        assertEquals("Designer View", view.getLabel());
        // The saved view keeps its link to the sample domain as its data source.
        assertEquals("/domains/SampleDomain", view.getDataSource().getReferenceURI());
        assertEquals("customer_country", state.getGroup(0).getFieldName());
        assertEquals("order_quantity", state.getMeasure(0).getFieldName());
    }

    @Test
    public void theTableDesignerSortsTheView() throws Exception {
        AdhocUnifiedState state = (AdhocUnifiedState) AdhocDataViewServiceTest.newView(ProgramFlows.root, "unsaved").getAdhocState();
        // The "so" parameter is a JSON list of sort fields; isAsc false asks for a descending sort
        // on customer_country.
        ServletFixtures.Request request = designer(state).param("so", "[{\"name\":\"customer_country\",\"isAsc\":false}]");

        ProgramFlows.dispatcher.getBean("adhocTableAjaxController", AdhocTableAjaxController.class)
                .resort(request.request, new ServletFixtures.Response().response);

        assertEquals("customer_country", state.getSortFields().get(0).getName());
        assertFalse(state.getSortFields().get(0).isAscending());
        // A resort also records an undo step on the state's undo manager.
        assertTrue(state.getUndoManager().canUndo());
    }

    @Test
    public void theChartDesignerSetsTheChartsGroup() throws Exception {
        AdhocUnifiedState state = (AdhocUnifiedState) AdhocDataViewServiceTest.newView(ProgramFlows.root, "unsaved").getAdhocState();
        // The mode is set before designer() creates the engine, because the engine is made for the
        // state's mode.
        state.setMode("ichart");
        // "g" names the field to group the chart by.
        ServletFixtures.Request request = designer(state).param("g", "product_category");

        ProgramFlows.dispatcher.getBean("adhocChartAjaxController", AdhocChartAjaxController.class)
                .setGroup(request.request, new ServletFixtures.Response().response);

        // A single group remains, so the chart's group replaces the view's customer_country group
        // instead of being added to it.
        assertEquals(1, state.getGroups().size());
        assertEquals("product_category", state.getGroup(0).getFieldName());
    }

    @Test
    public void theCrosstabDesignerPivotsARowGroupToTheColumnsAndDrillsThroughACell() throws Exception {
        AdhocUnifiedState state = (AdhocUnifiedState) AdhocDataViewServiceTest.newView(ProgramFlows.root, "unsaved").getAdhocState();
        // Crosstab mode, so the engine made by designer() is a crosstab engine.
        state.setMode("crosstab");
        // "i" is the index of the row group to move, here the first and only one,
        // customer_country.
        ServletFixtures.Request request = designer(state).param("i", "0");

        AdhocCrosstabAjaxController crosstab = ProgramFlows.dispatcher.getBean("adhocCrosstabAjaxController", AdhocCrosstabAjaxController.class);
        crosstab.switchToColumnGroup(request.request, new ServletFixtures.Response().response);

        // After the move no row group is left, and customer_country is the first column group.
        assertTrue(state.getCrosstabState().getRowGroups().isEmpty());
        assertEquals("customer_country", state.getCrosstabState().getColumnGroup(0).getName());

        // a cell's drill-through: its column path becomes the filter of the table prepared from the view
        request.param(AdhocCrosstabAjaxController.DRILL_THROUGH_FILTER_EXPRESSION, "{\"pathList\":[\"\",\"/Norway\"]}");
        // The prepared drill-through table state is left in the session under "preparedState"
        // rather than returned.
        crosstab.prepareDrillTableState(request.request, new ServletFixtures.Response().response);
        AdhocUnifiedState table = (AdhocUnifiedState) request.session.attributes.get("preparedState");
        // The "/Norway" path entry becomes an equality sub filter on customer_country.
        assertEquals("customer_country == 'Norway'", table.getSubFilterList().get(0).getExpressionString());
    }

    @Test
    public void aTableSwitchedToTheCrosstabShowsEachCountrysQuantity() throws Exception {
        AdhocUnifiedState state = (AdhocUnifiedState) AdhocDataViewServiceTest.newView(ProgramFlows.root, "unsaved").getAdhocState();
        // "_mode" is the mode to switch to; the state itself is still in table mode here.
        ServletFixtures.Request request = designer(state).param("_mode", "crosstab");
        // the crosstab's row limit a designer state carries by its mode
        state.setDefaultProperties(new HashMap<String, Object>(Collections.singletonMap("crosstab", Collections.singletonMap("maxRows", "200"))));

        // The switch answers with a model whose "viewModel" is the crosstab built from the state.
        ModelAndView answer = ProgramFlows.dispatcher.getBean("adhocAjaxController", AdhocAjaxController.class)
                .switchMode(request.request, new ServletFixtures.Response().response);
        CrosstabViewModel crosstab = (CrosstabViewModel) answer.getModel().get("viewModel");

        // The switch also replaces the session's engine with a crosstab engine, which the later
        // crosstab controller calls below work on.
        assertTrue(request.session.attributes.get("engine") instanceof InteractiveCrosstabEngine);
        // six countries and the totals, each row its quantity (the collapsed country level still shows its measures)
        assertEquals(7, crosstab.getDetailRows().size());
        // The fourth detail row (index 3) is Norway's row in the crosstab's row order.
        CrosstabViewModel.CrosstabRow norway = crosstab.getDetailRows().get(3);
        assertEquals("Norway", norway.getRowHeaders().get(0).getLabel());
        assertEquals("6", norway.getCells().get(0).getCellValue());
        // the crosstab page (the designer page's main view) shows the same rows
        String page = ProgramFlows.render(new ModelAndView("modules/adhoc/crosstab", answer.getModel()), request.request);
        // The rendered crosstab has one table row per country, with the row header, the measure
        // name and the value cell.
        assertTrue(page, page.contains("<tr><th>Norway</th><th>order_quantity</th><td>6</td></tr>"));

        // by category, the rows sorted by the totals' quantity, highest first, again after a sort by country
        AdhocCrosstabAjaxController designer = ProgramFlows.dispatcher.getBean("adhocCrosstabAjaxController", AdhocCrosstabAjaxController.class);
        // Inserts product_category as the first column group ("i" 0), so each row gets cells per
        // category and a totals cell.
        designer.insertColumnGroup(request.param("f", "product_category").param("i", "0").request, null);
        // Sorts on the column axis under the "/(All)" path, highest first.
        designer.groupSortControlClicked(request.param("axis", "column").param("sortType", "desc").param("path", "/(All)").request, null);
        // Sorts the rows by country header, ascending, which upsets the order by quantity.
        designer.headerSortControlClicked(request.param("axis", "row").param("sortType", "asc").param("dimension", "customer_country").param("level", "customer_country").request, null);
        // Asks again for the descending group sort, whose answer gives the view model checked
        // below.
        crosstab = (CrosstabViewModel) designer.groupSortControlClicked(request.param("sortType", "desc").request, null).getModel().get("viewModel");
        String rows = "";
        for (CrosstabViewModel.CrosstabRow row : crosstab.getDetailRows()) {
            // The last cell of each row is taken as its total quantity, so the string lists each
            // row's label and total in display order.
            rows += row.getRowHeaders().get(0).getLabel() + " " + row.getCells().get(row.getCells().size() - 1).getCellValue() + "|";
        }
        // The totals equal the sum of the countries, 25 + 17 + 16 + 13 + 9 + 6 = 86, and the rows
        // are ordered from highest to lowest with the Totals row last.
        assertEquals("UK 25|Spain 17|Germany 16|Denmark 13|France 9|Norway 6|Totals 86|", rows);
    }

    @Test
    public void aCrosstabOfADistinctCountTakesEachCountrysAndTheTotalFromTheUnionQuery() throws Exception {
        AdhocUnifiedState state = (AdhocUnifiedState) AdhocDataViewServiceTest.newView(ProgramFlows.root, "unsaved").getAdhocState();
        // A distinct count cannot be summed from per-country values, so the crosstab has to get
        // its totals separately.
        state.getMeasure(0).setFunction("CountDistinct");
        ServletFixtures.Request request = designer(state).param("_mode", "crosstab");
        // Without this crosstab maxRows default the switch has no crosstab row limit to use.
        state.setDefaultProperties(new HashMap<String, Object>(Collections.singletonMap("crosstab", Collections.singletonMap("maxRows", "200"))));

        CrosstabViewModel crosstab = (CrosstabViewModel) ProgramFlows.dispatcher.getBean("adhocAjaxController", AdhocAjaxController.class)
                .switchMode(request.request, new ServletFixtures.Response().response).getModel().get("viewModel");

        // the distinct quantities of Norway's orders (1 and 5) and of all orders (1 to 5); no row for the union's total rows
        assertEquals(7, crosstab.getDetailRows().size());
        // Norway's cell is 2, the distinct quantities 1 and 5 among its orders.
        assertEquals("2", crosstab.getDetailRows().get(3).getCells().get(0).getCellValue());
        // The totals row (index 6) is 5, the distinct quantities 1 to 5 over all orders, and not
        // the sum of the per-country counts; the seven-row count shows that the union's total rows
        // are not also shown as detail rows.
        assertEquals("5", crosstab.getDetailRows().get(6).getCells().get(0).getCellValue());
    }

    @Test
    public void theIntelligentChartDesignerTakesTheClientsChartState() throws Exception {
        AdhocUnifiedState state = (AdhocUnifiedState) AdhocDataViewServiceTest.newView(ProgramFlows.root, "unsaved").getAdhocState();
        state.setMode("ichart");
        // The client sends its whole chart state as JSON: a line chart with customer_country as
        // the only selected row level and no column levels.
        ServletFixtures.Request request = designer(state).param("chartState", "{\"chartType\":\"line\",\"columnsSelectedLevels\":[],"
                + "\"rowsSelectedLevels\":[{\"dimension\":\"customer_country\",\"name\":\"customer_country\"}]}");

        ProgramFlows.dispatcher.getBean("adhocIntelligentChartAjaxController", AdhocIntelligentChartAjaxController.class)
                .updateChartState(request.request, new ServletFixtures.Response().response);

        // The chart type from the client's JSON is now the state's chart type.
        assertEquals("line", state.getIntelligentChartState().getTypeString());
    }

    @Test
    public void theIntelligentChartDesignerInsertsALevelWithNoSelectionWithoutRedrawing() throws Exception {
        AdhocUnifiedState state = (AdhocUnifiedState) AdhocDataViewServiceTest.newView(ProgramFlows.root, "unsaved").getAdhocState();
        state.setMode("ichart");
        // Inserts the product_category dimension on the row axis at position 1, with no level of
        // it selected.
        ServletFixtures.Request request = designer(state).param("dim", "product_category").param("axis", "row").param("pos", "1");

        ModelAndView result = ProgramFlows.dispatcher.getBean("adhocIntelligentChartAjaxController", AdhocIntelligentChartAjaxController.class)
                .insertDimensionInAxisWithChild(request.request, new ServletFixtures.Response().response);

        // The answer's view model says no redraw is needed.
        assertFalse(((IntelligentChartViewModel) result.getModel().get("viewModel")).isRedrawRequired());
    }

    @Test
    public void aReportIsGeneratedFromTheDesignersViewAndShown() throws Exception {
        // The export format given here comes back as the forward URL's output parameter.
        ServletFixtures.Request request = designer(AdhocDataViewServiceTest.newView(ProgramFlows.root, "unsaved").getAdhocState())
                .param("exportFormat", "pdf");
        ReportGeneratorController controller = ProgramFlows.dispatcher.getBean("reportGeneratorController", ReportGeneratorController.class);
        RepositoryService repository = ProgramFlows.root.getBean("easyXMLizedRepository", RepositoryService.class);

        // Saves the designer's view as a temporary report unit and forwards to the report viewer
        // flow.
        controller.displayTempReportUnit(request.request, new ServletFixtures.Response().response);

        // The temporary unit's name is left in the session and its folder is /temp.
        String report = "/temp/" + request.session.attributes.get("tempReportUnitName");
        assertEquals("flow.html?_flowId=viewReportFlow&standAlone=true&output=pdf&ParentFolderUri=/temp&reportUnit=" + report, request.forward);
        // The temporary report's data source points at a view, which is itself saved in the
        // repository as an AdhocDataView.
        String view = ((ReportUnit) repository.getResource(null, report)).getDataSource().getReferenceURI();
        assertTrue(repository.getResource(null, view) instanceof AdhocDataView);
        // The "data" JSON names the new report, puts it in /public and uses the view just found as
        // its source.
        request.param("data", "{\"name\":\"Generated\",\"label\":\"Generated\",\"location\":\"/public\",\"sourceURI\":\"" + view + "\"}");
        assertEquals("ajax/ajaxresponse", controller.generate(request.request, new ServletFixtures.Response().response));
        // generate answers through the ajax response view, with its JSON reply in the request
        // attribute "ajaxResponseModel".
        assertTrue(((String) request.attributes.get("ajaxResponseModel")).startsWith("{\"status\":\"OK\""));
        assertTrue(repository.getResource(null, "/public/Generated") instanceof ReportUnit);
    }

    @Test
    public void theExportPageOfASavedViewPostsTheView() throws Exception {
        // No designer session is set up here; the action and the view's URI come only as request
        // parameters.
        ServletFixtures.Request request = new ServletFixtures.Request().param("action", "exportAdhoc").param("advUri", "/public/adhoc/Sales");

        String page = ProgramFlows.render(ProgramFlows.dispatcher.getBean("reportGeneratorController", ReportGeneratorController.class)
                .handleRequest(request.request, new ServletFixtures.Response().response), request.request);

        // The rendered export page carries the view's URI back as a hidden advUri form field.
        assertTrue(page, page.contains("<input type=\"hidden\" name=\"advUri\" value=\"/public/adhoc/Sales\"/>"));
    }

    @Test
    public void theDesignersReportPageAndItsAjaxAnswerRender() throws Exception {
        AdhocUnifiedState state = (AdhocUnifiedState) AdhocDataViewServiceTest.newView(ProgramFlows.root, "unsaved").getAdhocState();
        // The "so" parameter asks for an ascending sort on customer_country.
        ServletFixtures.Request request = designer(state).param("so", "[{\"name\":\"customer_country\",\"isAsc\":true}]");
        AdhocTableAjaxController table = ProgramFlows.dispatcher.getBean("adhocTableAjaxController", AdhocTableAjaxController.class);

        // The resort's answer renders as JSON that names the table view type and the measure's
        // display name.
        String page = ProgramFlows.render(table.resort(request.request, new ServletFixtures.Response().response), request.request);
        assertTrue(page, page.contains("\"viewType\":\"table\"") && page.contains("\"currentDisplayName\":\"order_quantity\""));
        // the report page asked for again: the same table's JSON, from the session's engine (was: an empty answer)
        String again = ProgramFlows.render(table.getReportPage(request.request, new ServletFixtures.Response().response), request.request);
        // The second answer must still contain the measure, so the engine left in the session by
        // the resort keeps the table.
        assertTrue(again, again.contains("\"currentDisplayName\":\"order_quantity\""));

        // checkSave is asked about a folder and label pair under which no view is saved.
        request.param("aruFolder", "/public/adhoc").param("aruLabel", "No such view");
        String answer = ProgramFlows.render(table.checkSave(request.request, new ServletFixtures.Response().response), request.request);
        // The answer is trimmed before the check because the rendered JSON can start with
        // whitespace.
        assertTrue(answer, answer.trim().startsWith("{\"result\":\"OK\""));
    }

    @Test
    public void aFilterAddedInTheDesignerNarrowsTheRowsOnceItsValuesAreApplied() throws Exception {
        AdhocUnifiedState state = (AdhocUnifiedState) AdhocDataViewServiceTest.newView(ProgramFlows.root, "unsaved").getAdhocState();
        // The parameter names the field to add a filter on.
        ServletFixtures.Request request = designer(state).param(AdhocAjaxController.ADD_ADHOC_FILTER_EXPRESSION, "customer_country");
        AdhocAjaxController controller = ProgramFlows.dispatcher.getBean("adhocAjaxController", AdhocAjaxController.class);

        controller.addAdhocFilter(request.request, new ServletFixtures.Response().response);
        // The raw list holds the filter as added, before any values are applied.
        SubFilter added = state.getRawSubFilterList().get(0);
        // a string field of few values starts with any value (its count of distinct values read as the Long it is)
        assertEquals("isAnyValue(customer_country)", added.getExpressionString());

        // The filter JSON is nested three deep: adhocFilters is a JSON list whose filterExpression
        // is a JSON string, and inside it the list operand's value is a further JSON string
        // holding ["Norway"].
        request.param("adhocFilters", "[{\"filterId\":\"" + added.getId() + "\",\"filterExpression\":\"[{\\\"type\\\":\\\"function\\\","
                + "\\\"name\\\":\\\"in\\\",\\\"operands\\\":[{\\\"type\\\":\\\"variable\\\",\\\"name\\\":\\\"customer_country\\\"},"
                + "{\\\"type\\\":\\\"list\\\",\\\"value\\\":\\\"[\\\\\\\"Norway\\\\\\\"]\\\"}]}]\"}]");
        TableViewModel table = (TableViewModel) controller.applyAdhocFiltersAndExpression(request.request,
                new ServletFixtures.Response().response).getModel().get("viewModel");

        // After the apply, the filter list gives the "in" expression built from the client's
        // expression tree.
        assertEquals("customer_country in ('Norway')", state.getSubFilterList().get(0).getExpressionString());
        // the Norway group and its two customers' rows, of six countries before
        assertEquals(3, table.getFlattenedData().size());
    }

    @Test
    public void aTemporaryViewIsSavedForTheDesignersReport() throws Exception {
        ServletFixtures.Request request = designer(AdhocDataViewServiceTest.newView(ProgramFlows.root, "unsaved").getAdhocState());

        // saveTemp stores the view in /temp and leaves its absolute name in the session under
        // "tempAruAbsoluteName".
        ProgramFlows.dispatcher.getBean("adhocAjaxController", AdhocAjaxController.class)
                .saveTemp(request.request, new ServletFixtures.Response().response);

        AdhocReportUnit temp = (AdhocReportUnit) ProgramFlows.root.getBean("easyXMLizedRepository", RepositoryService.class)
                .getResource(null, (String) request.session.attributes.get("tempAruAbsoluteName"));
        assertEquals("/temp", temp.getParentFolder());
        // The temporary copy keeps the designer state's grouping.
        assertEquals("customer_country", ((AdhocUnifiedState) temp.getAdhocState()).getGroup(0).getFieldName());
    }

    @Test
    public void theFilterValuesFromAnOffsetWithNoLimitAreTheRemainingValues() throws Exception {
        // Asks for customer_country's values from offset 1 and gives no limit parameter.
        ServletFixtures.Request request = designer(AdhocDataViewServiceTest.newView(ProgramFlows.root, "unsaved").getAdhocState())
                .param("fieldName", "customer_country").param("offset", "1");

        ModelAndView result = ProgramFlows.dispatcher.getBean("adhocAjaxController", AdhocAjaxController.class)
                .getFieldValues(request.request, new ServletFixtures.Response().response);

        int total = (Integer) result.getModel().get("total");
        // The total must be above 1 so that skipping one value still leaves a list to check.
        assertTrue(total > 1);
        // With offset 1 and no limit, every value but the first is returned, so the list holds
        // total - 1 entries.
        assertEquals(total - 1, ((java.util.List<?>) result.getModel().get("data")).size());
    }

    /** A designer session of the view's state: the engine the designer makes for the state's mode. */
    private static ServletFixtures.Request designer(AdhocState state) {
        // the row limit a designer state carries (no mode defaults are configured)
        state.setMaxRows("200");
        ServletFixtures.Request request = new ServletFixtures.Request();
        // Controllers look the engine up in the session under "engine"; it is created for the
        // state with a US locale and the UTC time zone.
        request.request.getSession().setAttribute("engine", ProgramFlows.root.getBean(InteractiveEngineFactory.class)
                .createInteractiveEngine(state, Locale.US, TimeZone.getTimeZone("UTC")));
        return request;
    }
}
