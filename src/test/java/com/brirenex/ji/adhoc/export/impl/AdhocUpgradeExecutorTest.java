/*
 * Checks that a legacy ad hoc report unit is turned into two resources: an ad hoc view named after
 * it, and a plain report unit at its old URI whose data source is that view. The first test runs
 * the upgrade executor directly on a unit saved under /public/legacy. The second saves a view, a
 * dashboard framing it and a legacy unit under /public/archive. It exports that folder into a
 * temporary directory, deletes it from the repository and imports it back as an authenticated
 * user. It expects the import's messages to carry the same upgrade notice and the view, dashboard
 * and upgraded report to come back. saveLegacyReportUnit builds the legacy state from
 * sample-domain metadata for both tests.
 */
package com.brirenex.ji.adhoc.export.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.brirenex.jasperserver.api.common.domain.impl.ExecutionContextImpl;
import com.brirenex.jasperserver.api.metadata.common.domain.Resource;
import com.brirenex.jasperserver.api.metadata.common.domain.ResourceReference;
import com.brirenex.jasperserver.api.metadata.common.service.RepositoryService;
import com.brirenex.jasperserver.api.metadata.jasperreports.domain.ReportUnit;
import com.brirenex.jasperserver.api.metadata.user.domain.client.UserImpl;
import com.brirenex.jasperserver.api.metadata.user.domain.impl.client.MetadataUserDetails;
import com.brirenex.jasperserver.export.Parameters;
import com.brirenex.jasperserver.export.modules.ModuleContexts;
import com.brirenex.jasperserver.export.modules.repository.ResourceExporter;
import com.brirenex.ji.adhoc.AdhocContext;
import com.brirenex.ji.adhoc.AdhocDataView;
import com.brirenex.ji.adhoc.AdhocReportUnit;
import com.brirenex.ji.adhoc.AdhocReportUnitImpl;
import com.brirenex.ji.adhoc.AdhocUnifiedState;
import com.brirenex.ji.adhoc.metadata.AdhocDomainQueryMetadata;
import com.brirenex.ji.adhoc.export.AuthorityKeeperResourceImporter;
import com.brirenex.ji.adhoc.service.AdhocDataViewRepositoryService;
import com.brirenex.ji.adhoc.service.AdhocDataViewServiceTest;
import com.brirenex.ji.adhoc.service.AdhocEngineServiceImpl;
import com.brirenex.ji.adhoc.service.AdhocUpgradeExecutor;
import com.brirenex.ji.adhoc.service.EasyXMLizer;
import com.brirenex.ji.dashboard.DashboardModelResource;
import com.brirenex.ji.dashboard.DashboardNestedResource;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.context.ApplicationContext;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.context.SecurityContextHolder;

/**
 * A legacy ad hoc report unit over the sample domain upgraded by the program's upgrade executor into an ad hoc view
 * and a report generated from it, also when it comes in through the import of an export, with a view and a dashboard.
 */
public class AdhocUpgradeExecutorTest {

    /**
     * JUnit creates a fresh directory before each test and deletes it afterwards; the second test
     * uses it as both the export target and the import source.
     */
    @Rule
    public TemporaryFolder archive = new TemporaryFolder();

    @Test
    public void legacyReportUnitBecomesAViewAndAReportOnIt() throws Exception {
        ApplicationContext context = AdhocContext.get();
        // The unit is stored at /public/legacy/Sales, which the URIs checked below are derived
        // from.
        saveLegacyReportUnit(context.getBean("adhocEngineService", AdhocEngineServiceImpl.class), "/public/legacy", "Sales");

        // Comparing with a singleton list means upgrade must return exactly this one message, not
        // just include it.
        assertEquals(Collections.singletonList("Legacy ad hoc reports were found; they are converted into ad hoc views and reports."),
                context.getBean("adhocUpgradeExecutor", AdhocUpgradeExecutor.class).upgrade());

        RepositoryService repository = context.getBean("concreteRepository", RepositoryService.class);
        // The expected view URI is the unit's name plus "_AdhocDataView" in the same folder:
        // "Sales" becomes "/public/legacy/Sales_AdhocDataView". The label becomes "Sales Ad Hoc
        // View", and the domain reference moves onto the view.
        AdhocDataView view = (AdhocDataView) repository.getResource(null, "/public/legacy/Sales_AdhocDataView");
        assertEquals("Sales Ad Hoc View", view.getLabel());
        assertEquals("/domains/SampleDomain", view.getDataSource().getReferenceURI());
        Resource report = repository.getResource(null, "/public/legacy/Sales");
        // The old URI must now hold a report that is no longer an ad hoc unit; the cast on the
        // next line fails the test with a ClassCastException if it is not a ReportUnit.
        assertFalse(report instanceof AdhocReportUnit);
        assertEquals("/public/legacy/Sales_AdhocDataView", ((ReportUnit) report).getDataSource().getReferenceURI());
    }

    /** Saves a legacy ad hoc report unit: a table of the sample domain's countries with their order quantities. */
    public static void saveLegacyReportUnit(AdhocEngineServiceImpl engine, String folder, String name) throws Exception {
        // Metadata over the sample domain with US locale, UTC and an empty parameter map, the same
        // setup ViewNormalizationTest uses.
        AdhocDomainQueryMetadata metadata = new AdhocDomainQueryMetadata(engine, "/domains/SampleDomain", Locale.US,
                TimeZone.getTimeZone("UTC"), new HashMap<String, Object>());
        // The query is initialised with the bare field names, while the state below refers to them
        // with their "customers." and "orders." prefixes.
        metadata.initQuery(Arrays.asList("customer_country", "order_quantity"), null);
        AdhocUnifiedState state = new AdhocUnifiedState("table");
        state.setFieldManager(metadata);
        // The country field becomes group 0 and the order quantity measure 0, giving a one-group,
        // one-measure table.
        state.insertGroup("customers.customer_country", 0);
        state.insertMeasure(0, "orders.order_quantity");
        state.setMaxRows("0");
        AdhocReportUnitImpl legacy = new AdhocReportUnitImpl();
        legacy.setParentFolder(folder);
        legacy.setName(name);
        legacy.setLabel(name);
        legacy.setDataSourceReference("/domains/SampleDomain");
        legacy.setAdhocState(state);
        // The unit is saved under folder/name, so each caller passes its own folder and name.
        engine.saveDataView(new ExecutionContextImpl(), legacy);
    }

    @Test
    public void exportedViewDashboardAndLegacyReportAreImportedWithTheLegacyReportUpgraded() throws Exception {
        ApplicationContext context = AdhocContext.get();
        RepositoryService repository = context.getBean("concreteRepository", RepositoryService.class);
        // newView places the view in /public/adhoc; it is moved into /public/archive before saving
        // so that the export of that folder includes it.
        AdhocDataView view = AdhocDataViewServiceTest.newView(context, "ArchivedView");
        view.setParentFolder("/public/archive");
        // As in the other tests, the state is written into the view's resource before the view is
        // saved.
        context.getBean("adhocEasyXMLizer", EasyXMLizer.class).saveAdhocStateToResource(view);
        context.getBean("adhocEngineService", AdhocEngineServiceImpl.class).saveDataView(new ExecutionContextImpl(), view);
        DashboardModelResource dashboard = new DashboardModelResource();
        dashboard.setParentFolder("/public/archive");
        dashboard.setName("ArchivedDashboard");
        dashboard.setLabel("Archived dashboard");
        DashboardNestedResource frame = new DashboardNestedResource();
        frame.setId("view");
        frame.setType("adhocDataView");
        // The frame points at the view by URI; the assertion on the imported dashboard checks that
        // this reference survives the export and import.
        frame.setResource(new ResourceReference("/public/archive/ArchivedView"));
        dashboard.setResources(Collections.singletonList(frame));
        repository.saveResource(null, dashboard);
        // The legacy unit joins the same folder, so the export holds three resources: the view,
        // the dashboard and the unit.
        saveLegacyReportUnit(context.getBean("adhocEngineService", AdhocEngineServiceImpl.class), "/public/archive", "Legacy");

        // The export is given two URIs, /public/archive and /public/none; the test never creates
        // anything at /public/none.
        Parameters parameters = ModuleContexts.parameter("uris", "/public/archive", "/public/none");
        // Export entries are collected under this element; the same element is then handed to the
        // importer as its index.
        Element index = DocumentHelper.createElement("repositoryResources");
        ResourceExporter exporter = context.getBean("resourceExporter", ResourceExporter.class);
        exporter.init(ModuleContexts.exporting(parameters, index, archive.getRoot()));
        exporter.process();
        // Three "resource" entries are expected, one for each resource saved under
        // /public/archive.
        assertEquals(3, index.elements("resource").size());
        // Deleting the folder forces the import to recreate everything, so the assertions below
        // cannot pass on the originals.
        repository.deleteResource(null, "/public/archive");

        UserImpl admin = new UserImpl();
        admin.setUsername("importer");
        // The importer runs under an authenticated user named "importer" with null credentials,
        // placed in the thread's security context.
        SecurityContextHolder.getContext().setAuthentication(new UsernamePasswordAuthenticationToken(new MetadataUserDetails(admin), null));
        AuthorityKeeperResourceImporter importer = context.getBean("resourceImporter", AuthorityKeeperResourceImporter.class);
        importer.init(ModuleContexts.importing(parameters, archive.getRoot()), index);
        List<String> messages;
        try {
            messages = importer.process();
        } finally {
            // Clearing in finally keeps the user out of later tests on the same thread even when
            // process throws.
            SecurityContextHolder.clearContext();
        }

        // Passing the message list as the assertion text shows every import message when the
        // upgrade notice is missing.
        assertTrue(messages.toString(), messages.contains("Legacy ad hoc reports were found; they are converted into ad hoc views and reports."));
        AdhocUnifiedState state = (AdhocUnifiedState) context.getBean("adhocDataViewService", AdhocDataViewRepositoryService.class)
                .getAdhocDataView(new ExecutionContextImpl(), "/public/archive/ArchivedView").getAdhocState();
        // The imported view's state must still have the country field as its first group.
        assertEquals("customer_country", state.getGroup(0).getFieldName());
        DashboardModelResource importedDashboard = (DashboardModelResource) repository.getResource(null, "/public/archive/ArchivedDashboard");
        assertEquals("Archived dashboard", importedDashboard.getLabel());
        assertEquals("/public/archive/ArchivedView", importedDashboard.getResources().get(0).getResource().getReferenceURI());
        assertFalse(repository.getResource(null, "/public/archive/Legacy") instanceof AdhocReportUnit);
        // As in the direct upgrade, the imported unit comes back as a plain report whose data
        // source is "Legacy_AdhocDataView" in the same folder.
        assertEquals("/public/archive/Legacy_AdhocDataView", ((ReportUnit) repository.getResource(null, "/public/archive/Legacy"))
                .getDataSource().getReferenceURI());
    }
}
