/*
 * Drives the report viewer, job, job list and repository browse flows of the started program, all
 * against one Sales report under /reports/flows with two options, Canada and Mexico. The report
 * and options are created once in start and shared by every test, and the program stays up until
 * stop. Each test launches flows with an input map built by input, resumes them with events and
 * request parameters, and checks flow scope, the rendered model or a rendered JSP. Only the job
 * test creates jobs, and only the permission test sets a user, which it clears again.
 */
package com.brirenex.ji.report.options.actions;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.brirenex.jasperserver.api.engine.scheduling.quartz.ReportOptionsExecutionJobTest;
import com.brirenex.jasperserver.api.common.domain.impl.ExecutionContextImpl;
import com.brirenex.jasperserver.api.engine.jasperreports.domain.impl.ReportUnitResult;
import com.brirenex.jasperserver.api.engine.scheduling.domain.ReportJob;
import com.brirenex.jasperserver.api.metadata.common.domain.Resource;
import com.brirenex.jasperserver.api.metadata.common.service.RepositoryService;
import com.brirenex.jasperserver.api.metadata.jasperreports.domain.ReportUnit;
import com.brirenex.jasperserver.api.metadata.user.domain.client.ObjectPermissionImpl;
import com.brirenex.jasperserver.api.metadata.user.service.ObjectPermissionService;
import com.brirenex.ji.report.options.metadata.ReportOptionsLookup;
import com.brirenex.ji.report.options.metadata.ReportOptionsService;
import com.brirenex.ji.war.ProgramFlows;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import net.sf.jasperreports.engine.JRPrintText;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.authority.AuthorityUtils;
import org.springframework.security.core.context.SecurityContextHolder;

/**
 * The report viewer, job, job list and repository browse flows of the started program, on a report with options.
 */
public class ReportOptionsFlowsTest {

    /**
     * Shared by every test; it is set in start after the program is up.
     */
    private static RepositoryService repository;

    @BeforeClass
    public static void start() throws Exception {
        ProgramFlows.start();
        // Everything below runs once, so all tests see the same report and options.
        repository = ProgramFlows.root.getBean("concreteRepository", RepositoryService.class);
        ReportOptionsExecutionJobTest.saveSalesReport(repository, "/reports/flows");
        ReportOptionsService options = ProgramFlows.root.getBean("reportOptionsService", ReportOptionsService.class);
        options.saveOptions(new ExecutionContextImpl(), "/reports/flows/Sales", "Canada", Collections.singletonMap("country", "Canada"), false);
        options.saveOptions(new ExecutionContextImpl(), "/reports/flows/Sales", "Mexico", Collections.singletonMap("country", "Mexico"), false);
    }

    @AfterClass
    public static void stop() throws Exception {
        ProgramFlows.stop();
    }

    /**
     * Pairs the arguments as name, value, name, value. An odd count makes the last lookup run past
     * the end of the array and throw; a repeated name keeps the later value.
     */
    private static Map<String, Object> input(Object... namesAndValues) {
        Map<String, Object> input = new HashMap<String, Object>();
        for (int i = 0; i < namesAndValues.length; i += 2) {
            input.put((String) namesAndValues[i], namesAndValues[i + 1]);
        }
        return input;
    }

    @Test
    public void theViewerRunsTheOptionsReportWithTheirValuesAndSavesACopy() {
        ProgramFlows flows = new ProgramFlows();
        // The viewer is launched with the options URI, not the report, and still resolves
        // reportUnit to the Sales report.
        flows.launch("viewReportFlow", input("reportOptionsURI", "/reports/flows/Canada"));
        assertEquals("/reports/flows/Sales", flows.flowScope().get("reportUnit"));
        ReportUnitResult result = (ReportUnitResult) flows.flowScope().get("reportResult");
        // The first element of the first page is the title, and the expected text includes Canada,
        // the value stored in these options.
        JRPrintText title = (JRPrintText) result.getJasperPrint().getPages().get(0).getElements().get(0);
        assertEquals("Canada West Boston", title.getFullText());

        // Save-as turns the name "Sales copy" into the URI /reports/flows/Sales_copy and then
        // points the flow's reportUnit at the copy.
        flows.resume("saveReportAs", "folder", "/reports/flows", "name", "Sales copy", "description", "A copy");
        Map<?, ?> response = (Map<?, ?>) flows.rendered.get("response");
        assertEquals("success", response.get("status"));
        assertEquals("/reports/flows/Sales_copy", response.get("copyURI"));
        Resource copy = repository.getResource(null, "/reports/flows/Sales_copy", ReportUnit.class);
        assertEquals("Sales copy", copy.getLabel());
        assertEquals("/reports/flows/Sales_copy", flows.flowScope().get("reportUnit"));

        // After going back, saving again under the same name must fail with the unchanged message
        // instead of creating a second copy.
        flows.resume("back");
        flows.resume("saveReportAs", "folder", "/reports/flows", "name", "Sales copy", "description", "Again");
        response = (Map<?, ?>) flows.rendered.get("response");
        assertEquals("failure", response.get("status"));
        assertEquals("jasper.report.view.report.save.unchanged", response.get("msg"));
    }

    @Test
    public void aJobOfOptionsTakesTheirValuesBelongsToThemAndIsListedWithThemAndWithTheirReport() {
        ProgramFlows flows = new ProgramFlows();
        // isNewMode starts the job flow for a new job; the options URI still resolves to the Sales
        // report.
        flows.launch("reportJobFlow", input("reportOptionsURI", "/reports/flows/Mexico", "isNewMode", Boolean.TRUE));
        assertEquals("/reports/flows/Sales", flows.flowScope().get("reportUnit"));

        // The parameter values the job takes hold only the options' country, as a one-element
        // String array.
        flows.resume("next", "label", "Nightly");
        Map<?, ?> values = (Map<?, ?>) flows.flowScope().get("parameterValues");
        assertArrayEquals(new String[] {"Mexico"}, (String[]) values.get("country"));
        assertEquals(1, values.size());
        flows.resume("save");

        flows = new ProgramFlows();
        // Listed for the options, the job's owner is the options URI, and its source points at the
        // options rather than at the report.
        flows.launch("reportSchedulingFlow", input("reportOptionsURI", "/reports/flows/Mexico"));
        assertEquals("/reports/flows/Mexico", flows.flowScope().get("ownerURI"));
        List<?> jobs = (List<?>) flows.flowScope().get("jobs");
        assertEquals(1, jobs.size());
        assertEquals("Nightly", ((ReportJob) jobs.get(0)).getLabel());
        assertEquals("/reports/flows/Mexico", ((ReportJob) jobs.get(0)).getSource().getReportUnitURI());

        flows = new ProgramFlows();
        // Listed for the report, the same single job appears, because the list includes the jobs
        // of the report's options.
        flows.launch("reportSchedulingFlow", input("reportUnit", "/reports/flows/Sales"));
        assertEquals("/reports/flows/Sales", flows.flowScope().get("ownerURI"));
        assertEquals(1, ((List<?>) flows.flowScope().get("jobs")).size());
    }

    @Test
    public void theRepositoryListGroupsOptionsUnderTheirReportWithWhatTheUserMayDoToThem() {
        ObjectPermissionService permissions = ProgramFlows.root.getBean("objectPermissionService", ObjectPermissionService.class);
        // The folder and the Canada options get different permission masks for ROLE_USER; the
        // assertions below give the result expected from each.
        permissions.putObjectPermission(null, permission("/reports/flows", 2 | 16));
        permissions.putObjectPermission(null, permission("/reports/flows/Canada", 2 | 4));
        // Acts as a ROLE_USER user, which is the recipient of the permissions above; the finally
        // block clears the context so later tests do not run as this user.
        SecurityContextHolder.getContext().setAuthentication(
                new UsernamePasswordAuthenticationToken("joe", null, AuthorityUtils.createAuthorityList("ROLE_USER")));
        try {
            ProgramFlows flows = new ProgramFlows();
            flows.launch("repositoryBrowseFlow", Collections.<String, Object>emptyMap());
            // The model groups the options lookups under their report's URI.
            Map<?, ?> grouped = (Map<?, ?>) flows.rendered.get("reportOptionsMap");
            List<String> options = new ArrayList<String>();
            // The options URIs are sorted through a TreeSet, so the check does not depend on list
            // order.
            for (Object lookup : (List<?>) grouped.get("/reports/flows/Sales")) {
                options.add(((Resource) lookup).getURIString());
            }
            assertEquals("[/reports/flows/Canada, /reports/flows/Mexico]", new TreeSet<String>(options).toString());
            assertEquals(Collections.singleton("/reports/flows/Mexico"), ((Map<?, ?>) flows.rendered.get("removableReportOptions")).keySet());
            assertEquals(Collections.singleton("/reports/flows/Canada"), ((Map<?, ?>) flows.rendered.get("editableReportOptions")).keySet());
            // Options appear only in the grouping; the plain reports list must not contain any
            // options lookup.
            for (Object resource : (List<?>) flows.flowScope().get("reports")) {
                assertFalse(((Resource) resource).getURIString(), resource instanceof ReportOptionsLookup);
            }
        } finally {
            SecurityContextHolder.clearContext();
        }
    }

    @Test
    public void expandingAReportListsTheReportsAgainWithItsOptionsUnderIt() throws Exception {
        ProgramFlows flows = new ProgramFlows();
        flows.launch("repositoryBrowseFlow", Collections.<String, Object>emptyMap());
        // Before the report is expanded, the resources page does not mention the options.
        assertFalse(flows.render("/WEB-INF/jsp/modules/repository/resources.jsp").contains("/reports/flows/Mexico"));
        // The expand event names the report whose options are to be shown, and the page rendered
        // after it lists each options URI with its label.
        flows.resume("expand", "expandedReportOptions", "/reports/flows/Sales");
        String page = flows.render("/WEB-INF/jsp/modules/repository/resources.jsp");
        assertTrue(page, page.contains("<li>/reports/flows/Mexico: Mexico</li>"));
    }

    /**
     * Builds a permission for ROLE_USER, the role the test user is given.
     */
    private static ObjectPermissionImpl permission(String uri, int mask) {
        ObjectPermissionImpl permission = new ObjectPermissionImpl();
        permission.setURI(uri);
        permission.setPermissionRecipient("ROLE_USER");
        permission.setPermissionMask(mask);
        return permission;
    }
}
