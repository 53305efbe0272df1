/*
 * Builds three nested contexts. fixtures registers a logging context provider, the license manager
 * and an in-memory H2 data source; root loads the host and search XML over it; dispatcher loads
 * the search action over root. setUp fills the repository with reports in several folders, two
 * options of /reports/Sales, and records typed as a domain, dashboards and a view. The search
 * helper puts the non-null parameters into a mock web flow request, runs the action and returns
 * the sorted URIs from the results request attribute, so each assertion compares one string.
 */
package com.brirenex.ji.search.action;

import static org.junit.Assert.assertEquals;

import com.brirenex.jasperserver.api.common.domain.impl.ExecutionContextImpl;
import com.brirenex.jasperserver.api.logging.context.impl.BasicLoggingContextProvider;
import com.brirenex.jasperserver.api.logging.diagnostic.domain.DiagnosticAttribute;
import com.brirenex.jasperserver.api.logging.diagnostic.service.DiagnosticCallback;
import com.brirenex.jasperserver.api.metadata.common.domain.Resource;
import com.brirenex.jasperserver.api.metadata.common.domain.client.ResourceLookupImpl;
import com.brirenex.jasperserver.api.metadata.common.service.RepositoryService;
import com.brirenex.jasperserver.api.metadata.jasperreports.domain.ReportUnit;
import com.brirenex.jasperserver.api.metadata.jasperreports.domain.client.ReportUnitImpl;
import com.brirenex.jasperserver.search.action.RepositorySearchAction;
import com.brirenex.jasperserver.search.common.ResourceDetails;
import com.brirenex.ji.license.LicenseManager;
import com.brirenex.ji.report.options.metadata.ReportOptionsFacade;
import com.brirenex.ji.search.service.impl.ProRepositorySearchServiceImpl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.springframework.context.support.ClassPathXmlApplicationContext;
import org.springframework.context.support.GenericApplicationContext;
import org.springframework.jdbc.datasource.DriverManagerDataSource;
import org.springframework.webflow.test.MockRequestContext;

/**
 * The search part as the program joins it: the search action of the search flow and the search service, over a
 * sample repository kept by the host repository.
 */
public class RepositorySearchTest {

    /**
     * Parent of root, so beans in root can use its three singletons.
     */
    private GenericApplicationContext fixtures;
    private ClassPathXmlApplicationContext root;
    /**
     * Child of root that holds the search action bean.
     */
    private ClassPathXmlApplicationContext dispatcher;
    private RepositoryService repository;

    @Before
    public void setUp() {
        // Beans other parts register in the running program.
        fixtures = new GenericApplicationContext();
        fixtures.getBeanFactory().registerSingleton("concreteLoggingContextProvider", new BasicLoggingContextProvider());
        fixtures.getBeanFactory().registerSingleton("licenseManager", LicenseManager.getInstance());
        // A named in-memory H2 database; the name keeps it apart from the database of the security
        // resolver test.
        fixtures.getBeanFactory().registerSingleton("dataSource", new DriverManagerDataSource("jdbc:h2:mem:search"));
        // Refreshed before root is built, because an unrefreshed GenericApplicationContext refuses
        // bean lookups.
        fixtures.refresh();
        root = new ClassPathXmlApplicationContext(new String[] {"applicationContext-host.xml",
                "applicationContext-host-audit.xml", "applicationContext-host-search.xml", "applicationContext-039.xml", "applicationContext-040.xml",
                "applicationContext-041.xml"}, fixtures);
        dispatcher = new ClassPathXmlApplicationContext(new String[] {"dispatcher-040.xml"}, root);
        repository = root.getBean("concreteRepository", RepositoryService.class);

        report("/reports", "Sales", "Sales report");
        report("/reports", "Stock", "Stock list");
        report("/public", "Shared", "Shared sales");
        report("/organizations/org1/reports", "Org", "Org sales");
        // Its label contains sales too, yet the text search below does not return it, so /temp
        // stays out of results.
        report("/temp", "Tmp", "Temp sales");
        ReportOptionsFacade options = new ReportOptionsFacade();
        options.setRepository(repository);
        // Options East and West of Sales, stored in /reports with empty values.
        options.saveOptions(new ExecutionContextImpl(), "/reports/Sales", "East", Collections.emptyMap(), false);
        options.saveOptions(new ExecutionContextImpl(), "/reports/Sales", "West", Collections.emptyMap(), false);
        // These lookup records carry only a type name, which is what the diagnostics count.
        typed("/domains", "D1", "com.brirenex.commons.semantic.datasource.SemanticLayerDataSource");
        typed("/dashboards", "B1", "com.brirenex.ji.adhoc.DashboardResource");
        typed("/dashboards", "B2", "com.brirenex.ji.adhoc.DashboardResource");
        // A third dashboard, under /temp; the count test expects 2.
        typed("/temp", "B3", "com.brirenex.ji.adhoc.DashboardResource");
        typed("/views", "V1", "com.brirenex.ji.adhoc.AdhocDataView");
    }

    @After
    public void tearDown() {
        // The child is closed first, then root, then fixtures.
        dispatcher.close();
        root.close();
        fixtures.close();
    }

    @Test
    public void searchesByTextFolderAndType() {
        // The text sales matches labels in three folders; Stock and the /temp report are absent.
        assertEquals("[/organizations/org1/reports/Org, /public/Shared, /reports/Sales]", search(null, "sales", null));
        // Both reports in /reports; the East and West options stored there are not listed on their
        // own.
        assertEquals("[/reports/Sales, /reports/Stock]", search("/reports", null, ReportUnit.class.getName()));
    }

    @Test
    public void reportOptionsShowAsTheirReportOnce() throws Exception {
        // The path the action takes after the repository refused its query: options found by the plain text filter.
        java.lang.reflect.Field override = RepositorySearchAction.class.getDeclaredField("methodOverride");
        override.setAccessible(true);
        override.set(dispatcher.getBean("repositorySearchAction"), true);
        // Without text, the options in /reports do not appear beside their report.
        assertEquals("[/reports/Sales, /reports/Stock]", search("/reports", null, null));
        // The text east hits the East options and comes back as /reports/Sales.
        assertEquals("[/reports/Sales]", search("/reports", "east", null));
    }

    @Test
    public void reportListedBeforeItsOptionsShowsOnce() throws Exception {
        // A separate folder holding just the report and its options.
        report("/plans", "Budget", "Budget plan");
        ReportOptionsFacade options = new ReportOptionsFacade();
        options.setRepository(repository);
        options.saveOptions(new ExecutionContextImpl(), "/plans/Budget", "Yearly", Collections.emptyMap(), false);
        java.lang.reflect.Field override = RepositorySearchAction.class.getDeclaredField("methodOverride");
        override.setAccessible(true);
        override.set(dispatcher.getBean("repositorySearchAction"), true);
        // Report and options both match, yet the report appears once.
        assertEquals("[/plans/Budget]", search("/plans", null, null));
    }

    @Test
    public void textHitOnReportOptionsFindsTheirReport() {
        // The same expectations on the default path, without the override.
        assertEquals("[/reports/Sales]", search("/reports", "east", null));
        assertEquals("[/reports/Sales, /reports/Stock]", search("/reports", null, null));
    }

    @Test
    public void organizationFolderSearchAlsoCoversPublic() {
        // A search in the organization folder also returns /public/Shared, while /reports stays
        // out.
        assertEquals("[/organizations/org1/reports/Org, /public/Shared]", search("/organizations/org1", null, null));
        // In /reports the text sales gives Sales only; Shared and Org lie outside the folder.
        assertEquals("[/reports/Sales]", search("/reports", "sales", null));
    }

    @Test
    public void diagnosticsCountDomainsDashboardsAndViews() {
        Map<DiagnosticAttribute, DiagnosticCallback> data =
                root.getBean("repositorySearchService", ProRepositorySearchServiceImpl.class).getDiagnosticData();
        // One domain, two dashboards and one view are expected: B3 in /temp is not counted.
        assertEquals(1, data.get(new DiagnosticAttribute("TotalDomainsCount")).getDiagnosticAttributeValue());
        assertEquals(2, data.get(new DiagnosticAttribute("TotalDashboardsCount")).getDiagnosticAttributeValue());
        assertEquals(1, data.get(new DiagnosticAttribute("TotalAdhocViewsCount")).getDiagnosticAttributeValue());
    }

    @SuppressWarnings("unchecked")
    private String search(String folderUri, String text, String resourceType) {
        MockRequestContext context = new MockRequestContext();
        // Pairs of name and value; null values are skipped, so the action sees no parameter at all
        // rather than an empty one.
        String[][] parameters = {{"folderUri", folderUri}, {"text", text}, {"resourceType", resourceType}};
        for (String[] parameter : parameters) {
            if (parameter[1] != null) {
                context.putRequestParameter(parameter[0], parameter[1]);
            }
        }
        ProRepositorySearchAction action = dispatcher.getBean("repositorySearchAction", ProRepositorySearchAction.class);
        // The event id must be success before the results are read.
        assertEquals("success", action.search(context).getId());
        List<String> uris = new ArrayList<String>();
        for (ResourceDetails details : (List<ResourceDetails>) context.getRequestScope().get("results")) {
            uris.add(details.getURIString());
        }
        // Sorted so that the comparison does not depend on the order of results.
        Collections.sort(uris);
        return uris.toString();
    }

    /**
     * A bare report with no controls; only its folder, name and label matter.
     */
    private void report(String folder, String name, String label) {
        ReportUnitImpl report = new ReportUnitImpl();
        save(report, folder, name, label);
    }

    private void typed(String folder, String name, String resourceType) {
        ResourceLookupImpl resource = new ResourceLookupImpl();
        resource.setResourceType(resourceType);
        save(resource, folder, name, name);
    }

    private void save(Resource resource, String folder, String name, String label) {
        resource.setParentFolder(folder);
        resource.setName(name);
        resource.setLabel(label);
        // The repository is called with a null execution context.
        repository.saveResource(null, resource);
    }
}
