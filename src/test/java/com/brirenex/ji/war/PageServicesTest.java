/*
 * Calls services that the pages of the program ProgramFlows starts would call, with the request
 * and login state set up by hand. Two tests build an open dashboard over the SampleDB data source
 * and store it in a session under client key 7. The viewer test stores it as dashboardState and
 * the designer test inside an engine, then each asks the input controls logic service for control
 * values or typed parameters. The others launch the AWS settings flow and read its rendered model,
 * and resolve the demo user's home resource with and without an organization. After each test the
 * request attributes and security context are cleared, so neither carries into the next.
 */
package com.brirenex.ji.war;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.brirenex.jasperserver.api.engine.jasperreports.service.impl.JasperReportInputControlInformation;
import com.brirenex.jasperserver.api.metadata.common.domain.InputControl;
import com.brirenex.jasperserver.api.metadata.common.domain.Query;
import com.brirenex.jasperserver.api.metadata.common.service.RepositoryService;
import com.brirenex.jasperserver.api.metadata.jasperreports.domain.ReportUnit;
import com.brirenex.jasperserver.api.metadata.jasperreports.domain.client.ReportUnitImpl;
import com.brirenex.jasperserver.api.metadata.user.domain.client.UserImpl;
import com.brirenex.jasperserver.api.metadata.user.domain.impl.client.MetadataUserDetails;
import com.brirenex.jasperserver.dto.reports.inputcontrols.InputControlOption;
import com.brirenex.jasperserver.dto.reports.inputcontrols.InputControlState;
import com.brirenex.jasperserver.inputcontrols.cascade.InputControlsLogicService;
import com.brirenex.jasperserver.war.common.SessionAttributeManager;
import com.brirenex.ji.adhoc.DashboardContentFrame;
import com.brirenex.ji.adhoc.DashboardControlFrame;
import com.brirenex.ji.adhoc.DashboardParameter;
import com.brirenex.ji.adhoc.DashboardState;
import com.brirenex.ji.adhoc.presenter.InteractiveEngine;
import com.brirenex.ji.war.action.DemoUserTestService;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import net.sf.jasperreports.engine.design.JRDesignParameter;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

/**
 * Services the started program's pages call: the input controls of a dashboard open in the viewer or the designer
 * (its state in the session), the AWS settings page and the demo's home resource.
 */
public class PageServicesTest {

    @BeforeClass
    public static void start() throws Exception {
        ProgramFlows.start();
    }

    @AfterClass
    public static void stop() throws Exception {
        ProgramFlows.stop();
    }

    @After
    public void forgetRequestAndUser() {
        RequestContextHolder.resetRequestAttributes();
        SecurityContextHolder.clearContext();
    }

    @Test
    public void theViewerGivesTheControlsOfTheDashboardsControlFramesWithTheValuesOfTheirQueries() throws Exception {
        // The viewer URI ends in the same 7 the state was stored under. Spain in the request
        // replaces the state's UK as the chosen country among those the country query lists.
        List<InputControlState> states = logicService(sessionWith("dashboardState", openDashboard()))
                .getValuesForInputControls("/dashboard/viewer/7", null, Collections.singletonMap("country", new String[] {"Spain"}), false);

        // A single state is expected, for country: minQuantity has an input control but no control
        // frame.
        assertEquals(1, states.size());
        StringBuilder options = new StringBuilder();
        for (InputControlOption option : states.get(0).getOptions()) {
            // Each value is followed by an asterisk if selected and then a space, so one string
            // checks both order and selection.
            options.append(option.getValue()).append(option.isSelected() ? "* " : " ");
        }
        assertEquals("Denmark France Germany Norway Spain* UK ", options.toString());
    }

    @Test
    public void theDesignerTypesTheControlFrameValuesOverTheDashboardsValues() throws Exception {
        // The designer reads the dashboard from an interactive engine bean given the state, not
        // from a dashboardState attribute.
        InteractiveEngine engine = ProgramFlows.root.getBean("interactiveTableEngine", InteractiveEngine.class);
        engine.setState(openDashboard());

        // minQuantity arrives as the string 3 and comes back as an Integer per its parameter
        // class. country is not in the request and keeps UK.
        Map<String, Object> typed = logicService(sessionWith("dashboardEngine", engine))
                .getTypedParameters("/dashboard/designer/7", Collections.singletonMap("minQuantity", new String[] {"3"}));

        assertEquals("UK", typed.get("country"));
        assertEquals(3, typed.get("minQuantity"));
    }

    @Test
    public void theAwsSettingsPageIsToldThisServerIsNoMarketplaceImage() {
        // A fresh ProgramFlows launches the flow with no input, and rendered holds what the flow
        // made available to its view.
        ProgramFlows flows = new ProgramFlows();
        flows.launch("awsSettingsFlow", Collections.<String, Object>emptyMap());
        assertEquals(Boolean.FALSE, flows.rendered.get("isAwsMpProduct"));
    }

    @Test
    public void theDemoHomeOfAUserOfNoOrganizationLiesInTheDemoOrganization() {
        // The home report is saved at its full path in organization_1's dashboards folder through
        // concreteRepository.
        ReportUnitImpl home = new ReportUnitImpl();
        home.setParentFolder("/organizations/organization_1/dashboards");
        home.setName("Home");
        home.setLabel("Home");
        ProgramFlows.root.getBean("concreteRepository", RepositoryService.class).saveResource(null, home);
        DemoUserTestService demo = ProgramFlows.root.getBean("demoUserTestService", DemoUserTestService.class);

        // A user with no tenant gets the full organization path and finds the resource there. A
        // user of organization_1 gets the path relative to its organization, where the existence
        // check finds nothing.
        logIn(null);
        assertEquals("/organizations/organization_1/dashboards/Home", demo.getDemoHomeResource());
        assertTrue(demo.isDemoHomeResourceExists());

        logIn("organization_1");
        assertEquals("/dashboards/Home", demo.getDemoHomeResource());
        assertFalse(demo.isDemoHomeResourceExists());
    }

    /**
     * An open dashboard over the sample database: a frame of the report /reports/DashboardOrders and a control frame
     * of its parameter country (listing the customers' countries, UK chosen); the parameter minQuantity (1) has an
     * input control but no control frame.
     */
    private static DashboardState openDashboard() {
        // The report only points at the sample data source, and its parameters' control queries
        // are what supply the option values.
        RepositoryService repository = ProgramFlows.root.getBean("concreteRepository", RepositoryService.class);
        ReportUnitImpl report = new ReportUnitImpl();
        report.setParentFolder("/reports");
        report.setName("DashboardOrders");
        report.setLabel("DashboardOrders");
        report.setDataSourceReference("/datasources/SampleDB");
        repository.saveResource(null, report);

        DashboardState state = new DashboardState();
        DashboardContentFrame frame = new DashboardContentFrame(state, ReportUnit.class.getName(), "DashboardOrders", null,
                "/reports/DashboardOrders", 0, 40, 400, 300);
        state.addFrame(frame);
        // Only country is associated with the report frame and gets a control frame, while
        // minQuantity stays a report parameter with a control but no frame.
        parameter(state, "country", String.class, "UK", "SELECT DISTINCT COUNTRY FROM CUSTOMERS ORDER BY COUNTRY")
                .addAssociatedFrame(frame);
        parameter(state, "minQuantity", Integer.class, 1, "SELECT DISTINCT QUANTITY FROM ORDERS");
        state.addFrame(new DashboardControlFrame(state, "country", "UK", String.class.getName(), 420, 40, 100, 20));
        // buildParamMappings is called last, once both parameters and the control frame are in the
        // state.
        frame.buildParamMappings();
        return state;
    }

    /**
     * Puts a report parameter with the given class and value into the state's report parameters,
     * with an input control fed by the SQL. The parameter is returned so the caller can associate
     * it with a frame.
     */
    private static DashboardParameter parameter(DashboardState state, String name, Class<?> type, Object value, String sql) {
        RepositoryService repository = ProgramFlows.root.getBean("concreteRepository", RepositoryService.class);
        JRDesignParameter jrParameter = new JRDesignParameter();
        jrParameter.setName(name);
        jrParameter.setValueClass(type);
        JasperReportInputControlInformation info = new JasperReportInputControlInformation();
        info.setReportParameter(jrParameter);
        Query query = (Query) repository.newResource(null, Query.class);
        query.setName(name);
        query.setLanguage("sql");
        query.setSql(sql);
        InputControl control = (InputControl) repository.newResource(null, InputControl.class);
        control.setName(name);
        control.setQuery(query);
        // The value and visible column is the third word of the SQL, so it must start with SELECT
        // DISTINCT and the column. For example, SELECT DISTINCT COUNTRY FROM CUSTOMERS splits to
        // COUNTRY at index 2.
        control.setQueryValueColumn(sql.split(" ")[2]);
        control.addQueryVisibleColumn(sql.split(" ")[2]);
        DashboardParameter parameter = new DashboardParameter(jrParameter);
        parameter.setValue(value);
        parameter.setInputControl(control);
        parameter.setControlInfo(info);
        // A second call with the same name replaces the earlier parameter in this map.
        state.getReportParameters().put(name, parameter);
        return parameter;
    }

    /** The attribute is kept in the session of the page with client key 7; the request names no client key. */
    private static ServletFixtures.Request sessionWith(String name, Object value) {
        ServletFixtures.Request request = new ServletFixtures.Request().param(SessionAttributeManager.CLIENT_KEY_PARAMETER, "7");
        // The client key parameter is on the request while the attribute is stored, and the
        // parameters are cleared only after that.
        SessionAttributeManager.getInstance().setSessionAttribute(name, value, request.request);
        request.parameters.clear();
        return request;
    }

    private static InputControlsLogicService logicService(ServletFixtures.Request request) {
        // The request is bound to this thread before the service bean is returned, and the After
        // method unbinds it.
        RequestContextHolder.setRequestAttributes(new ServletRequestAttributes(request.request));
        return ProgramFlows.root.getBean("inputControlsLogicService", InputControlsLogicService.class);
    }

    /**
     * Authenticates a user named demo with no credentials, in the given tenant or in none for
     * null, by putting a MetadataUserDetails token in the security context.
     */
    private static void logIn(String tenantId) {
        UserImpl user = new UserImpl();
        user.setUsername("demo");
        user.setTenantId(tenantId);
        SecurityContextHolder.getContext().setAuthentication(
                new UsernamePasswordAuthenticationToken(new MetadataUserDetails(user), null));
    }
}
