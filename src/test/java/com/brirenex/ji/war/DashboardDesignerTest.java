/*
 * Drives the dashboard designer's ajax controller inside the program that ProgramFlows starts.
 * Each request is built by hand, and its session holds the interactive engine the controller works
 * on. One test saves a report with an input control and adds it as a content frame to a new
 * dashboard. It then saves the dashboard and reads it back from the repository to check its
 * folder, label, frame URI and parameter. Another test gets a new dashboard's engine through
 * AdhocAction's getInteractiveEngine by reflection, sets its layout size and renders its controls
 * page. A third test round-trips a date range through the control frame string format.
 */
package com.brirenex.ji.war;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.brirenex.jasperserver.api.metadata.common.domain.InputControl;
import com.brirenex.jasperserver.api.metadata.common.service.RepositoryService;
import com.brirenex.jasperserver.api.metadata.jasperreports.domain.ReportUnit;
import com.brirenex.jasperserver.api.common.util.rd.DateRangeFactory;
import com.brirenex.jasperserver.api.common.util.rd.DateRangeUtil;
import com.brirenex.ji.adhoc.AdhocContext;
import com.brirenex.ji.adhoc.AdhocHelperImpl;
import com.brirenex.ji.adhoc.AdhocState;
import com.brirenex.ji.adhoc.DashboardContentFrame;
import com.brirenex.ji.adhoc.DashboardResource;
import com.brirenex.ji.adhoc.DashboardState;
import com.brirenex.ji.adhoc.action.AdhocAction;
import com.brirenex.ji.adhoc.action.DashboardAjaxController;
import com.brirenex.ji.adhoc.presenter.InteractiveEngine;
import com.brirenex.ji.adhoc.presenter.InteractiveEngineFactory;

import java.lang.reflect.Method;
import java.util.Locale;
import java.util.TimeZone;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import net.sf.jasperreports.types.date.DateRange;

import org.junit.Test;
import org.springframework.webflow.execution.RequestContext;
import org.springframework.webflow.test.MockRequestContext;

/**
 * The dashboard designer of the started program, called behind its request monitor (whose end the licence aspect
 * checks), in the session the designer's start leaves (the engine of a new dashboard): a report over the sample data
 * source is added as a frame, its parameter becomes the dashboard's, and the dashboard is saved into the repository; a new
 * dashboard as the designer's start makes it takes the designer's layout defaults, and its controls page renders.
 */
public class DashboardDesignerTest {

    /**
     * The program is started once for the whole class, so every test shares its beans and
     * repository, and the tests run in no set order.
     */
    @BeforeClass
    public static void start() throws Exception {
        ProgramFlows.start();
    }

    @AfterClass
    public static void stop() throws Exception {
        ProgramFlows.stop();
    }

    @Test
    public void aReportFrameIsAddedToANewDashboardWhichIsSaved() throws Exception {
        // The report and its control are saved through the easyXMLizedRepository bean, and the
        // saved dashboard is read back through the same bean at the end.
        RepositoryService repository = ProgramFlows.root.getBean("easyXMLizedRepository", RepositoryService.class);
        // newResource with a null execution context gives a control of the repository's own class.
        // The name minQuantity is the key the dashboard parameter map is checked for at the end.
        InputControl control = (InputControl) repository.newResource(null, InputControl.class);
        control.setName("minQuantity");
        control.setLabel("Least quantity");
        // The input control is attached before saveResource, so the stored report unit FrameOrders
        // in /reports carries it when it is added as a frame.
        ReportUnit unit = AdhocContext.ordersReport(repository, "/reports", "FrameOrders");
        unit.addInputControl(control);
        repository.saveResource(null, unit);

        // The engine starts from an empty DashboardState with US locale and UTC, and it gets the
        // dispatcher's adhocAction bean before it is put in the session.
        InteractiveEngine engine = ProgramFlows.root.getBean(InteractiveEngineFactory.class)
                .createInteractiveEngine(new DashboardState(), Locale.US, TimeZone.getTimeZone("UTC"));
        engine.setAdhocAction(ProgramFlows.dispatcher.getBean("adhocAction", AdhocAction.class));
        // These parameters describe the frame to add: the report's class name as type, its
        // repository URI and name, and a 400 by 300 box at the top left corner.
        ServletFixtures.Request request = new ServletFixtures.Request().param("type", ReportUnit.class.getName())
                .param("uri", "/reports/FrameOrders").param("resourceName", "FrameOrders")
                .param("left", "0").param("top", "0").param("width", "400").param("height", "300");
        // This request has no clientKey parameter, so the engine goes under the plain key
        // dashboardEngine. The second test pairs clientKey 7 with dashboardEngine_7.
        request.request.getSession().setAttribute("dashboardEngine", engine);
        DashboardAjaxController controller = ProgramFlows.dispatcher.getBean("dashboardAjaxController", DashboardAjaxController.class);

        // The frame must be added before save, because the assertions expect it at index 0 of the
        // saved state and its minQuantity parameter among the dashboard parameters.
        controller.addContentFrame(request.request, new ServletFixtures.Response().response);
        // Folder and label are added to the same request, so save also sees the frame parameters
        // set above.
        request.param("dbFolder", "/public").param("dbLabel", "Orders Board");
        controller.save(request.request, new ServletFixtures.Response().response);

        // save leaves the saved DashboardResource in the session under dashboardReport, and its
        // URI is how the test finds the stored copy.
        String uri = ((DashboardResource) request.session.attributes.get("dashboardReport")).getURIString();
        DashboardResource saved = (DashboardResource) repository.getResource(null, uri);
        DashboardState state = (DashboardState) saved.getAdhocState();
        assertEquals("/public", saved.getParentFolder());
        assertEquals("Orders Board", saved.getLabel());
        assertEquals("/reports/FrameOrders", ((DashboardContentFrame) state.getContentFrames().get(0)).getURI());
        assertTrue(state.getDashboardParameters().containsKey("minQuantity"));
    }

    @Test
    public void aNewDashboardTakesTheDesignersDefaultsAndItsControlsPageRenders() throws Exception {
        // the engine the designer's start (initDashboard, behind its licence check) makes for a new dashboard
        Method start = AdhocAction.class.getDeclaredMethod("getInteractiveEngine", RequestContext.class, String.class, AdhocState.class);
        // getInteractiveEngine is reached by reflection, so access checks are turned off before it
        // is invoked. It gets a mock request context, the type dashboard and a null state.
        start.setAccessible(true);
        InteractiveEngine engine = (InteractiveEngine) start.invoke(ProgramFlows.dispatcher.getBean("adhocAction", AdhocAction.class),
                new MockRequestContext(), "dashboard", null);
        // The size is given as width x height, and clientKey 7 makes the controller look for the
        // engine stored next under dashboardEngine_7.
        ServletFixtures.Request request = new ServletFixtures.Request().param("clientKey", "7").param("size", "1280x1024");
        request.request.getSession().setAttribute("dashboardEngine_7", engine);
        DashboardAjaxController controller = ProgramFlows.dispatcher.getBean("dashboardAjaxController", DashboardAjaxController.class);

        // setLayoutSize writes the parsed size into the engine's state: 1280x1024 gives page width
        // 1280, which is checked next.
        controller.setLayoutSize(request.request, new ServletFixtures.Response().response);
        assertEquals(1280, engine.getState().getPageWidth());
        // render turns the page the controller returns into text for this request, and that text
        // must show the layout size just set.
        String page = ProgramFlows.render(controller.getControlsPage(request.request, new ServletFixtures.Response().response), request.request);
        assertTrue(page, page.contains("Layout: 1280x1024"));
    }

    @Test
    public void aRelativeDateRangeParameterComesBackFromItsControlFrameValue() throws Exception {
        // A range built from the expression DAY-1 is turned into the string a control frame holds,
        // then parsed back as a DateRange. The round trip must give back the same expression.
        String frameValue = AdhocHelperImpl.convertParameterValueToControlFrameFormat(DateRangeFactory.getInstance("DAY-1"), null);
        DateRange range = (DateRange) AdhocHelperImpl.convertStringToParameterValue(DateRange.class, frameValue, null);
        assertEquals("DAY-1", DateRangeUtil.getExpression(range));
    }
}
