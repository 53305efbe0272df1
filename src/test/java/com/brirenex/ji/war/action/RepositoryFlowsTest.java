package com.brirenex.ji.war.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.brirenex.jasperserver.api.common.domain.impl.ExecutionContextImpl;
import com.brirenex.jasperserver.api.engine.scheduling.domain.ReportJob;
import com.brirenex.jasperserver.api.engine.scheduling.domain.ReportJobSource;
import com.brirenex.jasperserver.api.engine.scheduling.service.ReportJobsPersistenceService;
import com.brirenex.jasperserver.api.metadata.common.domain.Resource;
import com.brirenex.jasperserver.api.metadata.common.service.RepositoryService;
import com.brirenex.jasperserver.api.metadata.jasperreports.domain.client.ReportUnitImpl;
import com.brirenex.jasperserver.api.metadata.user.domain.client.UserImpl;
import com.brirenex.jasperserver.api.metadata.user.domain.impl.client.MetadataUserDetails;
import com.brirenex.jasperserver.multipleTenancy.MTUserAuthorityService;
import com.brirenex.ji.report.options.metadata.ReportOptionsService;
import com.brirenex.ji.war.ProgramFlows;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.context.SecurityContextHolder;

/**
 * The repository admin, report list, repository browser and user manager flows of the started program.
 */
public class RepositoryFlowsTest {

    @BeforeClass
    public static void start() throws Exception {
        ProgramFlows.start();
    }

    @AfterClass
    public static void stop() throws Exception {
        ProgramFlows.stop();
    }

    @Test
    public void repoAdminOffersNoOlapTypesWithoutTheAnalysisFeature() {
        ProgramFlows flows = new ProgramFlows();
        flows.launch("repoAdminFlow", Collections.<String, Object>emptyMap());
        Map<?, ?> types = (Map<?, ?>) flows.flowScope().get("resourceTypes");
        assertEquals("[resourceTypes.report.unit, resourceTypes.jdbc.data.source]", types.keySet().toString());
    }

    @Test
    public void reportListHoldsReportsAndTheirOptionsButNoTopics() {
        RepositoryService repository = ProgramFlows.root.getBean("concreteRepository", RepositoryService.class);
        report(repository, "/reports", "Sales");
        report(repository, "/adhoc/topics", "Topic");
        ProgramFlows.root.getBean("reportOptionsService", ReportOptionsService.class).saveOptions(
                new ExecutionContextImpl(), "/reports/Sales", "East", Collections.emptyMap(), false);

        ProgramFlows flows = new ProgramFlows();
        flows.launch("listReportsFlow", Collections.<String, Object>emptyMap());
        List<String> uris = new ArrayList<String>();
        for (Object report : (List<?>) flows.flowScope().get("reports")) {
            uris.add(((Resource) report).getURIString());
        }
        assertTrue(uris.toString(), uris.contains("/reports/Sales") && uris.contains("/reports/East"));
        assertFalse(uris.toString(), uris.contains("/adhoc/topics/Topic"));
    }

    @Test
    public void theRepositoryBrowserListsSubfoldersReportsAndReportOptions() throws Exception {
        RepositoryService repository = ProgramFlows.root.getBean("concreteRepository", RepositoryService.class);
        report(repository, "/reports", "Stock");
        ProgramFlows.root.getBean("reportOptionsService", ReportOptionsService.class).saveOptions(
                new ExecutionContextImpl(), "/reports/Stock", "Weekly", Collections.emptyMap(), false);

        ProgramFlows flows = new ProgramFlows();
        flows.launch("treeFlow", Collections.<String, Object>emptyMap());
        assertTrue(uris(flows.flowScope().get("folders")).contains("/reports"));
        flows.resume("open", "folderUri", "/reports");
        List<String> resources = uris(flows.flowScope().get("resources"));
        assertTrue(resources.toString(), resources.contains("/reports/Stock") && resources.contains("/reports/Weekly"));
        // the report's options are also its children, from the report options loader
        Map<?, ?> children = (Map<?, ?>) flows.flowScope().get("children");
        assertEquals(Collections.singletonList("/reports/Weekly"), uris(children.get("/reports/Stock")));
        assertFalse(children.toString(), children.containsKey("/reports/Weekly"));
        // the page lists the options under their report
        String page = flows.render("/WEB-INF/jsp/modules/repository/tree.jsp");
        assertTrue(page, page.contains("<li>/reports/Stock: Stock\n<ul>\n    <li>/reports/Weekly: Weekly</li>\n</ul></li>"));
    }

    @Test
    public void searchResultsAreRenderedOnTheResultsPage() {
        RepositoryService repository = ProgramFlows.root.getBean("concreteRepository", RepositoryService.class);
        report(repository, "/reports", "Quarterly");
        report(repository, "/public", "Quarterly");

        ProgramFlows flows = new ProgramFlows();
        flows.launch("searchFlow", Collections.<String, Object>emptyMap(), "folderUri", "/reports", "text", "quarter");
        assertEquals(Collections.singletonList("/reports/Quarterly"), uris(flows.rendered.get("results")));
        flows.launch("searchFlow", Collections.<String, Object>emptyMap(), "folderUri", "/reports", "text", "nothing like it");
        assertEquals(Collections.emptyList(), flows.rendered.get("results"));
    }

    @Test
    public void searchScheduledByMeKeepsTheReportsTheSignedInUserScheduled() {
        RepositoryService repository = ProgramFlows.root.getBean("concreteRepository", RepositoryService.class);
        for (String name : new String[] {"Daily", "Monthly", "Yearly"}) {
            report(repository, "/scheduled", name);
        }
        try {
            schedule("ann", "/scheduled/Daily");
            schedule("ann", "/scheduled/Monthly");
            schedule("bob", "/scheduled/Yearly");
            signIn("ann");
            ProgramFlows flows = new ProgramFlows();
            flows.launch("searchFlow", Collections.<String, Object>emptyMap(), "folderUri", "/scheduled", "filter", "scheduledByMe");
            List<String> found = uris(flows.rendered.get("results"));
            Collections.sort(found);
            assertEquals(Arrays.asList("/scheduled/Daily", "/scheduled/Monthly"), found);
            signIn("bob");
            flows.launch("searchFlow", Collections.<String, Object>emptyMap(), "folderUri", "/scheduled", "filter", "scheduledByMe");
            assertEquals(Collections.singletonList("/scheduled/Yearly"), uris(flows.rendered.get("results")));
            // an unknown filter name is no filter
            flows.launch("searchFlow", Collections.<String, Object>emptyMap(), "folderUri", "/scheduled", "filter", "scheduledByBob");
            assertEquals(3, uris(flows.rendered.get("results")).size());
        } finally {
            SecurityContextHolder.clearContext();
        }
    }

    private void schedule(String owner, String reportUri) {
        signIn(owner);
        ReportJob job = new ReportJob();
        job.setLabel(owner + " on " + reportUri);
        job.setSource(new ReportJobSource());
        job.getSource().setReportUnitURI(reportUri);
        ProgramFlows.root.getBean("reportJobsPersistenceService", ReportJobsPersistenceService.class)
                .saveJob(new ExecutionContextImpl(), job);
    }

    private void signIn(String name) {
        UserImpl user = new UserImpl();
        user.setUsername(name);
        user.setEnabled(true);
        SecurityContextHolder.getContext().setAuthentication(
                new UsernamePasswordAuthenticationToken(new MetadataUserDetails(user), null, Collections.emptyList()));
    }

    @Test
    public void theUserManagerUpdatesAndListsTheUsersOfAnOrganization() {
        UserImpl clerk = new UserImpl();
        clerk.setUsername("clerk");
        clerk.setTenantId("organizations");
        clerk.setEnabled(true);
        ProgramFlows.root.getBean("mtUserAuthorityService", MTUserAuthorityService.class).putUser(null, clerk);

        ProgramFlows flows = new ProgramFlows();
        flows.launch("userListFlow", Collections.<String, Object>emptyMap());
        flows.resume("updateUser", "userName", "clerk", "tenantId", "organizations", "fullName", "Chief Clerk", "enabled", "false");
        flows.resume("getUsers", "tenantId", "organizations", "text", "clerk");
        assertEquals("{\"data\":[{\"fullName\":\"Chief Clerk\",\"userName\":\"clerk\",\"enabled\":false}],\"status\":\"OK\"}",
                flows.rendered.get("ajaxResponseModel"));

        flows.resume("updateUser", "userName", "nobody", "tenantId", "organizations");
        assertTrue((String) flows.rendered.get("ajaxResponseModel"), ((String) flows.rendered.get("ajaxResponseModel"))
                .contains("\"message\":\"jsexception.user.not.found\""));
    }

    private List<String> uris(Object resources) {
        List<String> uris = new ArrayList<String>();
        for (Object resource : (List<?>) resources) {
            uris.add(((Resource) resource).getURIString());
        }
        return uris;
    }

    private void report(RepositoryService repository, String folder, String name) {
        ReportUnitImpl report = new ReportUnitImpl();
        report.setParentFolder(folder);
        report.setName(name);
        report.setLabel(name);
        repository.saveResource(null, report);
    }
}
