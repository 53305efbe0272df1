/*
 * Runs reportOptionsEditFlow through the ProgramFlows harness, which is started once for the whole
 * class, so data saved by one test stays for the other. Each test therefore uses its own report or
 * folder: Stock in the first, /reports/edit in the second. The first test launches the flow with
 * an options URI and checks what it loads into flow scope. The second renders the edit page,
 * resumes the flow with a save event and form values, and then reads the stored options back
 * through the service.
 */
package com.brirenex.ji.report.options.actions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.brirenex.jasperserver.api.common.domain.impl.ExecutionContextImpl;
import com.brirenex.jasperserver.api.engine.scheduling.quartz.ReportOptionsExecutionJobTest;
import com.brirenex.jasperserver.api.metadata.common.service.RepositoryService;
import com.brirenex.jasperserver.api.metadata.jasperreports.domain.client.ReportUnitImpl;
import com.brirenex.ji.report.options.metadata.ReportOptions;
import com.brirenex.ji.report.options.metadata.ReportOptionsService;
import com.brirenex.ji.war.ProgramFlows;

import java.util.Collections;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The options edit flow of the started program.
 */
public class ReportOptionsEditFlowTest {

    @BeforeClass
    public static void start() throws Exception {
        // Starts the program once, before any test, and stop shuts it down after the last.
        ProgramFlows.start();
    }

    @AfterClass
    public static void stop() throws Exception {
        ProgramFlows.stop();
    }

    @Test
    public void flowLoadsTheOptionsWithTheirReport() {
        ReportUnitImpl report = new ReportUnitImpl();
        report.setParentFolder("/reports");
        report.setName("Stock");
        report.setLabel("Stock");
        report.setInputControlRenderingView("controls.jsp");
        // The report is saved through concreteRepository with a null execution context.
        ProgramFlows.root.getBean("concreteRepository", RepositoryService.class).saveResource(null, report);
        // North has no input values; the flow addresses it as /reports/North, the label inside the
        // report's folder.
        ProgramFlows.root.getBean("reportOptionsService", ReportOptionsService.class).saveOptions(
                new ExecutionContextImpl(), "/reports/Stock", "North", Collections.emptyMap(), false);

        ProgramFlows flows = new ProgramFlows();
        flows.launch("reportOptionsEditFlow", Collections.<String, Object>singletonMap("reportOptionsURI", "/reports/North"));
        assertEquals("/reports/Stock", flows.flowScope().get("reportUnit"));
        assertEquals("controls.jsp", flows.flowScope().get("controlsDisplayForm"));
        assertEquals("North", ((ReportOptions) flows.flowScope().get("reportOptions")).getLabel());
    }

    @Test
    public void thePageShowsTheOptionsValuesAndSaveStoresTheNewLabelAndValues() throws Exception {
        // The Sales report is created by the shared helper in the scheduling job test, here under
        // /reports/edit.
        ReportOptionsExecutionJobTest.saveSalesReport(ProgramFlows.root.getBean("concreteRepository", RepositoryService.class), "/reports/edit");
        ReportOptionsService options = ProgramFlows.root.getBean("reportOptionsService", ReportOptionsService.class);
        options.saveOptions(new ExecutionContextImpl(), "/reports/edit/Sales", "Quebec", Collections.singletonMap("country", "Canada"), false);

        ProgramFlows flows = new ProgramFlows();
        flows.launch("reportOptionsEditFlow", Collections.<String, Object>singletonMap("reportOptionsURI", "/reports/edit/Quebec"));
        // The rendered JSP must show each stored input value as a text field; here country is
        // filled with Canada.
        String page = flows.render("/WEB-INF/jsp/modules/reportOptions/editOptions.jsp");
        assertTrue(page, page.contains("<input type=\"text\" name=\"country\" value=\"Canada\"/>"));
        // The arguments after the event name are parameter name and value pairs. city is a new
        // value, and the label changes while the options URI stays /reports/edit/Quebec.
        flows.resume("save", "label", "Ontario", "country", "Canada", "city", "Toronto");
        ReportOptions saved = options.loadReportOptions(new ExecutionContextImpl(), "/reports/edit/Quebec");
        // The label and the values map are compared as one string, so the new label and both
        // values are checked together.
        assertEquals("Ontario {country=Canada, city=Toronto}", saved.getLabel() + " " + saved.getInputValues());
    }
}
