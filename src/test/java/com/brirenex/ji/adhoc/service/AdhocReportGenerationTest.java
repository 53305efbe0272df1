/*
 * Reports are generated from ad hoc views and then filled. newState builds a state in the given
 * mode over three sample-domain fields. generate saves a view of that state in /public/adhoc and
 * asks the view service for a report from it. fill runs the named report through the engine
 * service's unwrapped target, and texts with collect flatten the first page's text elements,
 * including those inside frames, so they can be compared in order. A user is signed in once before
 * the tests and the security context is cleared after them.
 */
package com.brirenex.ji.adhoc.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.brirenex.commons.dataset.DataSet;
import com.brirenex.jasperserver.api.JSException;

import com.brirenex.jasperserver.api.common.domain.impl.ExecutionContextImpl;
import com.brirenex.jasperserver.api.engine.jasperreports.domain.impl.ReportUnitRequest;
import com.brirenex.jasperserver.api.engine.jasperreports.domain.impl.ReportUnitResult;
import com.brirenex.jasperserver.api.engine.jasperreports.service.impl.EngineServiceImpl;
import com.brirenex.jasperserver.api.metadata.common.domain.FileResource;
import com.brirenex.jasperserver.api.metadata.jasperreports.domain.ReportUnit;
import com.brirenex.ji.adhoc.AdhocContext;
import com.brirenex.ji.adhoc.AdhocDataViewImpl;
import com.brirenex.ji.adhoc.AdhocQueryDimension;
import com.brirenex.ji.adhoc.AdhocUnifiedState;
import com.brirenex.ji.adhoc.CrosstabStateDelegate;
import com.brirenex.ji.adhoc.IntelligentChartStateDelegate;
import com.brirenex.ji.adhoc.metadata.AdhocDomainQueryMetadata;
import com.brirenex.ji.adhoc.report.ReportDetails;
import com.brirenex.ji.adhoc.report.ReportGeneratorInfo;
import com.brirenex.ji.war.ProgramFlows;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import net.sf.jasperreports.engine.JRGenericPrintElement;
import net.sf.jasperreports.engine.JRPrintElement;
import net.sf.jasperreports.engine.JRPrintFrame;
import net.sf.jasperreports.engine.JRPrintText;
import net.sf.jasperreports.engine.JasperPrint;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.aop.framework.Advised;
import org.springframework.context.ApplicationContext;
import org.springframework.security.core.context.SecurityContextHolder;

/**
 * Reports generated through the view service from ad hoc views (table, crosstab, chart) saved over the sample domain,
 * then run by the program's engine service (behind its licence aspect) with the view as their data source.
 */
public class AdhocReportGenerationTest {

    /**
     * This runs once for the whole class, so every test and helper runs as the same signed-in
     * user.
     */
    @BeforeClass
    public static void signIn() throws Exception {
        // The context is started before signing in, since sign-in needs the running program.
        AdhocContext.get();
        // reports are run by a signed-in user
        ProgramFlows.signIn("designer");
    }

    @AfterClass
    public static void signOut() {
        // Clearing the context removes the signed-in user from the current thread after the class.
        SecurityContextHolder.clearContext();
    }

    @Test
    public void reportFromASavedViewIsGeneratedAndFilledWithTheViewData() throws Exception {
        // In table mode, the group and measure below decide the rows and the column.
        AdhocUnifiedState state = newState("table");
        state.insertGroup("customers.customer_country", 0);
        state.insertMeasure(0, "orders.order_quantity");
        ReportUnit report = generate(state, "QuantityView", "QuantityReport");
        // The generated report's data source is the saved view itself.
        assertEquals("/public/adhoc/QuantityView", report.getDataSource().getReferenceURI());
        String jrxml = new String(((FileResource) report.getMainReport().getLocalResource()).getData(), "UTF-8");
        // The generated JRXML refers to the ad hoc report data source.
        assertTrue(jrxml.contains("com.brirenex.ji.adhoc.report.data.source"));

        // Only the first page is read, so the assertions cover its leading rows.
        List<String> texts = texts(fill("QuantityReport"));
        // the column header, then each country with the quantities of its orders
        assertEquals(Arrays.asList("orders.order_quantity", "Denmark", "1", "3", "3", "2", "4", "France"), texts.subList(0, 8));
        // Norway lies past the first eight texts.
        assertTrue(texts.contains("Norway"));

        // the same view's report by the custom template generator the report generator lists offer
        ReportDetails custom = new ReportDetails("QuantityCustomReport", "/public/adhoc/QuantityView", "/public/adhoc");
        // This report uses the "custom" generator instead of the default one.
        custom.setGenerator(new ReportGeneratorInfo("custom"));
        AdhocContext.get().getBean("adhocDataViewService", AdhocDataViewRepositoryService.class).generateReport(new ExecutionContextImpl(), custom);
        // The custom report's first eight texts match the default report's.
        assertEquals(texts.subList(0, 8), texts(fill("QuantityCustomReport")).subList(0, 8));
    }

    @Test
    public void crosstabViewReportPrintsItsCells() throws Exception {
        AdhocUnifiedState state = newState("crosstab");
        CrosstabStateDelegate crosstab = state.getCrosstabState();
        crosstab.insertRowGroup("customers.customer_country", 0, null, null);
        AdhocQueryDimension category = (AdhocQueryDimension) crosstab.insertColumnGroup("products.product_category", 0, null, null);
        // Measures goes in at column index 1, after the category group at index 0.
        crosstab.insertColumnGroup("Measures", 1, null, null);
        // the measures show under the categories once the category level is expanded (as the designer expands it)
        category.setLevelExpansion(category.getLevels().get(0).getUniqueName(), true);
        state.insertMeasure(0, "orders.order_quantity");
        generate(state, "CrosstabView", "CrosstabReport");

        List<String> texts = texts(fill("CrosstabReport"));
        // the categories across, then each country with its quantity of each category
        assertEquals(Arrays.asList("Furniture", "Home", "Stationery"), texts.subList(0, 3));
        // If Denmark were missing, indexOf would return -1 and the subList below would throw.
        int denmark = texts.indexOf("Denmark");
        // Denmark's quantities follow the category order Furniture, Home, Stationery.
        assertEquals(Arrays.asList("Denmark", "4", "3", "6"), texts.subList(denmark, denmark + 4));
        // the totals row adds up each category's quantities, then all of them
        assertEquals(Arrays.asList("31", "34", "21", "86"), texts.subList(texts.size() - 4, texts.size()));
    }

    @Test
    public void chartViewReportCarriesTheChartData() throws Exception {
        // The chart mode also keeps its groups in the crosstab state.
        AdhocUnifiedState state = newState("ichart");
        AdhocQueryDimension country = (AdhocQueryDimension) state.getCrosstabState().insertRowGroup("customers.customer_country", 0, null, null);
        // Here Measures is the only column group, at index 0.
        state.getCrosstabState().insertColumnGroup("Measures", 0, null, null);
        // The country level is expanded as the crosstab test expands its category level.
        country.setLevelExpansion(country.getLevels().get(0).getUniqueName(), true);
        state.insertMeasure(0, "orders.order_quantity");
        // A new chart state is set first, and its type is then set to COLUMN.
        state.setIntelligentChartState(new IntelligentChartStateDelegate());
        state.getIntelligentChartState().setType(IntelligentChartStateDelegate.ChartType.COLUMN);
        // The row limit is given as text.
        state.setMaxRows("0");
        generate(state, "ChartView", "ChartReport");

        // the chart's data (made by the chart generator) reaches the report's chart element
        JRGenericPrintElement chart = (JRGenericPrintElement) fill("ChartReport").getPages().get(0).getElements().get(0);
        // The chart's data is a JSON text carried in this parameter of the generic print element.
        String data = (String) chart.getParameterValue("_JRS_ADHOC_QUERY_DATA");
        // The data text doubles as the failure message, so a failed check shows what the chart
        // received.
        assertTrue(data, data.contains("\"measures\":[\"orders.order_quantity\"]") && data.contains("\"label\":\"Denmark\""));
        // The three values are checked as one consecutive piece of text.
        assertTrue(data, data.contains("[13.0],[9.0],[16.0]"));
    }

    @Test
    public void aReportLibraryErrorDuringTheEnginesFillKeepsItsOwnMessage() throws Exception {
        AdhocUnifiedState state = newState("table");
        state.insertMeasure(0, "orders.order_quantity");
        state.setTitle("Quantities");
        // The generated report unit is filled directly below, not looked up by name.
        ReportUnit report = generate(state, "TitledView", "TitledReport");
        AdhocEngineServiceImpl engine = AdhocContext.get().getBean("adhocEngineService", AdhocEngineServiceImpl.class);
        // The data set is made from the same state, with an empty parameter map.
        DataSet data = engine.getDatarator(state.getFieldManager(), state, new HashMap<String, Object>());

        try {
            // the title given as a number: the report library fails to evaluate the title's expression
            engine.fillReport(new ExecutionContextImpl(), report, data, Collections.singletonMap("REPORT_TITLE", 2026));
            // The test fails if the fill returns normally.
            fail();
        } catch (JSException e) {
            // The message has to quote the failing expression, $P{REPORT_TITLE}.
            assertTrue(e.getMessage(), e.getMessage().contains("$P{REPORT_TITLE}"));
        }
    }

    private static AdhocUnifiedState newState(String mode) throws Exception {
        AdhocEngineServiceImpl engine = AdhocContext.get().getBean("adhocEngineService", AdhocEngineServiceImpl.class);
        // The locale and time zone are fixed to US and UTC, and the parameter map starts empty.
        AdhocDomainQueryMetadata metadata = new AdhocDomainQueryMetadata(engine, "/domains/SampleDomain", Locale.US,
                TimeZone.getTimeZone("UTC"), new HashMap<String, Object>());
        // The query's fields are the three sample-domain field ids that the tests group and
        // measure by.
        metadata.initQuery(Arrays.asList("customer_country", "product_category", "order_quantity"), null);
        AdhocUnifiedState state = new AdhocUnifiedState(mode);
        // The metadata becomes the state's field manager, which the view service and data set
        // calls read.
        state.setFieldManager(metadata);
        return state;
    }

    /** Saves a view of the state in /public/adhoc and generates a report from it through the view service. */
    private static ReportUnit generate(AdhocUnifiedState state, String viewName, String reportName) throws Exception {
        ApplicationContext context = AdhocContext.get();
        AdhocDataViewImpl view = new AdhocDataViewImpl();
        view.setParentFolder("/public/adhoc");
        view.setName(viewName);
        view.setLabel(viewName);
        view.setDataSourceReference("/domains/SampleDomain");
        // The state is written to the view's resources next, before the view is saved;
        // generateReport then reads the saved view by its URI.
        view.setAdhocState(state);
        context.getBean("adhocEasyXMLizer", EasyXMLizer.class).saveAdhocStateToResource(view);
        context.getBean("adhocEngineService", AdhocEngineServiceImpl.class).saveDataView(new ExecutionContextImpl(), view);
        // The report is placed in /public/adhoc, next to the view it reads.
        return context.getBean("adhocDataViewService", AdhocDataViewRepositoryService.class)
                .generateReport(new ExecutionContextImpl(), new ReportDetails(reportName, "/public/adhoc/" + viewName, "/public/adhoc"));
    }

    /** Runs the report by the program's engine service (behind its licence aspect). */
    private static JasperPrint fill(String reportName) throws Exception {
        // The engine service bean is a Spring AOP proxy, and its target source gives the
        // EngineServiceImpl itself, so execute runs on the target and not through the proxy's
        // advice.
        EngineServiceImpl engineService = (EngineServiceImpl) ((Advised) AdhocContext.get().getBean("engineService")).getTargetSource().getTarget();
        // The report is run with an empty parameter map, and the result is cast to get its
        // JasperPrint.
        return ((ReportUnitResult) engineService.execute(new ExecutionContextImpl(),
                new ReportUnitRequest("/public/adhoc/" + reportName, new HashMap<String, Object>()))).getJasperPrint();
    }

    private static List<String> texts(JasperPrint print) {
        List<String> texts = new ArrayList<String>();
        // Only the first page's elements are collected.
        collect(print.getPages().get(0).getElements(), texts);
        return texts;
    }

    /**
     * Elements are visited depth first, so texts inside a frame come at the frame's place in the
     * order.
     */
    private static void collect(List<JRPrintElement> elements, List<String> texts) {
        for (JRPrintElement element : elements) {
            if (element instanceof JRPrintText) {
                texts.add(((JRPrintText) element).getFullText());
            } else if (element instanceof JRPrintFrame) {
                // Frames are walked recursively, and any element that is neither text nor frame is
                // skipped.
                collect(((JRPrintFrame) element).getElements(), texts);
            }
        }
    }
}
