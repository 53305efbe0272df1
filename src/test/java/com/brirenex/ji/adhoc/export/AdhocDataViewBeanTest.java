/*
 * Tests that an ad hoc view survives a round trip through AdhocDataViewBean. additionalCopyFrom
 * fills the bean from a saved view through the Export handler, and additionalCopyTo fills a fresh
 * AdhocDataViewImpl through the Import handler. The two handlers share this test's fields: Export
 * stores each reference under its target URI and keeps any data stream it is given, and Import
 * reads both back, so the export step must run before the import step. JUnit makes a new instance
 * for each test method, so these fields start empty in each test.
 */
package com.brirenex.ji.adhoc.export;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.brirenex.commons.adhoc.AdhocField;
import com.brirenex.commons.adhoc.AdhocMetadata;
import com.brirenex.commons.datarator.CachedData;
import com.brirenex.commons.datarator.DiagnosticCacheKey;
import com.brirenex.commons.dataset.DataSetCacheOptions;
import com.brirenex.commons.formula.Field;
import com.brirenex.commons.query.MultiLevelLevel;
import com.brirenex.jasperserver.api.common.domain.ExecutionContext;
import com.brirenex.jasperserver.dto.logcapture.CollectorSettings;
import com.brirenex.jasperserver.dto.logcapture.LogFilterParameters;
import com.brirenex.jasperserver.dto.logcapture.ResourceAndSnapshotFilter;
import com.brirenex.jasperserver.api.metadata.common.domain.Resource;
import com.brirenex.jasperserver.api.metadata.common.domain.ResourceReference;
import com.brirenex.jasperserver.api.metadata.common.service.RepositoryService;
import com.brirenex.jasperserver.api.metadata.jasperreports.domain.ReportUnit;
import com.brirenex.jasperserver.api.metadata.jasperreports.domain.client.ReportUnitImpl;
import com.brirenex.jasperserver.export.modules.repository.ResourceExportHandler;
import com.brirenex.jasperserver.export.modules.repository.ResourceImportHandler;
import com.brirenex.jasperserver.export.modules.repository.ResourceModuleConfiguration;
import com.brirenex.jasperserver.export.modules.repository.beans.ResourceBean;
import com.brirenex.jasperserver.export.modules.repository.beans.ResourceReferenceBean;
import com.brirenex.ji.adhoc.AdhocContext;
import com.brirenex.ji.adhoc.AdhocDataView;
import com.brirenex.ji.adhoc.AdhocDataViewImpl;
import com.brirenex.ji.adhoc.AdhocUnifiedState;
import com.brirenex.ji.adhoc.metadata.IAdhocMetadataFactory;
import com.brirenex.ji.adhoc.query.AdhocMultiLevelQuery;
import com.brirenex.ji.adhoc.query.AdhocQueryField;
import com.brirenex.ji.adhoc.query.DetailsLevel;
import com.brirenex.ji.adhoc.service.AdhocDataViewServiceTest;
import com.brirenex.ji.adhoc.service.AdhocDiagnosticSnapshotsService;
import com.brirenex.ji.adhoc.service.AdhocEngineServiceImpl;
import com.brirenex.ji.adhoc.strategy.DataStrategyService;
import com.brirenex.ji.diagnostic.DiagnosticCollectorService;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.junit.Test;
import org.springframework.context.ApplicationContext;

/**
 * A view copied into its export bean and from the bean into a new view, as export and import do.
 */
public class AdhocDataViewBeanTest {

    /** The references the export wrote, by the URI it wrote for them (the file an export would hold). */
    private final Map<String, ResourceReference> exported = new HashMap<String, ResourceReference>();
    /** The data snapshot file the export wrote, if any. */
    private byte[] snapshot;

    /**
     * Checks that references and control settings are carried over. With no snapshot exported, the
     * imported state is expected to drop its diagnostic mode.
     */
    @Test
    public void viewCopiedThroughItsBeanKeepsItsReferencesAndSettingsAndLeavesDiagnosticMode() throws Exception {
        ApplicationContext context = AdhocContext.get();
        RepositoryService repository = context.getBean("easyXMLizedRepository", RepositoryService.class);
        // This test never sets the view's data source, so the SampleDomain reference asserted
        // after import must come from newView.
        AdhocDataView saved = AdhocDataViewServiceTest.newView(context, "ExportedView");
        // These non-obvious values for layout and prompting are the ones the asserts after import
        // compare against.
        saved.setControlsLayout((byte) 3);
        saved.setAlwaysPromptControls(true);
        ReportUnit report = new ReportUnitImpl();
        report.setName("dashboardReport");
        // The report names the view's own URI as its data source, and the import is expected to
        // clear that self-reference.
        report.setDataSourceReference("/public/adhoc/ExportedView");
        saved.setReports(new ArrayList<ResourceReference>());
        saved.getReports().add(new ResourceReference(report));
        ((AdhocUnifiedState) saved.getAdhocState()).setDiagnosticMode("domainDataStrategy");
        repository.saveResource(null, saved);

        AdhocDataViewBean bean = new AdhocDataViewBean();
        // The view is read back from the repository so that the bean copies the stored form rather
        // than the object built above.
        bean.additionalCopyFrom(repository.getResource(null, "/public/adhoc/ExportedView"), new Export());
        // Exporting must leave the stored view unchanged: its state XML still names the diagnostic
        // strategy.
        assertTrue(new String(((AdhocDataView) repository.getResource(null, "/public/adhoc/ExportedView"))
                .getResourceLocal("stateXML").getData(), "UTF-8").contains("domainDataStrategy"));
        // The new view gets its own URI, different from the exported view's, before the bean
        // copies into it.
        AdhocDataViewImpl imported = new AdhocDataViewImpl();
        imported.setParentFolder("/public/adhoc");
        imported.setName("ImportedView");
        // Here Export never called handleData, so snapshot is null, fileExists reports false and
        // handleData returns null.
        bean.additionalCopyTo(imported, new Import());

        assertEquals("/domains/SampleDomain", imported.getDataSource().getReferenceURI());
        assertEquals(3, imported.getControlsLayout());
        assertTrue(imported.isAlwaysPromptControls());
        // the view's own report no longer names the view as its data source
        assertNull(((ReportUnit) imported.getReports().get(0).getLocalResource()).getDataSource());
        // without a data snapshot in the export, the imported state leaves diagnostic mode
        String xml = new String(imported.getResourceLocal("stateXML").getData(), "UTF-8");
        // The XML is passed as the failure message so a failed run shows the whole state.
        assertTrue(xml, !xml.contains("domainDataStrategy"));
    }

    /**
     * Builds a real cached data set and registers it as the view's diagnostic snapshot. The export
     * should then carry the snapshot, and the import should keep the strategy's diagnostic mode.
     */
    @Test
    public void viewExportedWithItsDataSnapshotIsImportedInTheSnapshotsDiagnosticMode() throws Exception {
        ApplicationContext context = AdhocContext.get();
        RepositoryService repository = context.getBean("easyXMLizedRepository", RepositoryService.class);
        repository.saveResource(null, AdhocDataViewServiceTest.newView(context, "SnapshotView"));
        // the rows of ids, dates and prices the engine fetched from the sample domain, kept as the view's snapshot
        AdhocMetadata metadata = context.getBean("adhocMetadataFactory", IAdhocMetadataFactory.class)
                .getDatasourceMetadata("/domains/SampleDomain", null, Locale.US, TimeZone.getTimeZone("UTC"));
        // A single details level is built with three fields looked up by name in the domain
        // metadata.
        DetailsLevel details = new DetailsLevel();
        details.setFieldsOnLevel(new ArrayList<Field>());
        for (String name : new String[] {"order_id", "orders.order_date", "products.product_price"}) {
            details.getFieldsOnLevel().add(new AdhocQueryField((AdhocField) metadata.findField(name)));
        }
        AdhocMultiLevelQuery query = new AdhocMultiLevelQuery();
        query.setLevels(new ArrayList<MultiLevelLevel>(Arrays.<MultiLevelLevel>asList(details)));
        AdhocEngineServiceImpl engine = context.getBean("adhocEngineService", AdhocEngineServiceImpl.class);
        // The cache is cleared first so that the only data set in it afterwards is the one this
        // compile creates, which the next call then takes.
        engine.getDataSetCache().clear();
        // Asking for the working data set forces the query to run and its rows to land in the
        // engine's cache.
        context.getBean("dataStrategyService", DataStrategyService.class).getDataStrategy(metadata, (String) null)
                .compile(query, new HashMap<String, Object>()).getWorkingDataSet();
        CachedData data = engine.getDataSetCache().getDataSets().iterator().next();
        // An empty result would give no snapshot data to export.
        assertTrue(data.getRowCount() > 0);
        // One key object ties the saved keys for the view to the diagnostic copy of the data
        // stored under that key below.
        DiagnosticCacheKey key = new DiagnosticCacheKey();
        DataSetCacheOptions options = new DataSetCacheOptions();
        options.setCollected(true);
        options.setDiagnosedStageKey(key);
        AdhocDiagnosticSnapshotsService snapshots = context.getBean("adhocDiagnosticSnapshotsService", AdhocDiagnosticSnapshotsService.class);
        // The keys are recorded under the view's URI with the same strategy name the import is
        // expected to restore.
        snapshots.saveKeys("/public/adhoc/SnapshotView", null, options, "domainDataStrategy");
        engine.getDataSetCache().saveDiagnosticCache(data, key);

        DiagnosticCollectorService collectors = context.getBean("diagnosticCollectorService", DiagnosticCollectorService.class);
        // The collector filters on this view's URI and includes data snapshots; a diagnostic
        // export looks for such a collector.
        CollectorSettings collector = collectors.create(new CollectorSettings().setName("exportedSnapshots").setVerbosity("low")
                .setLogFilterParameters(new LogFilterParameters().setResourceAndSnapshotFilter(
                        new ResourceAndSnapshotFilter().setResourceUri("/public/adhoc/SnapshotView").setIncludeDataSnapshots(true))));
        try {
            AdhocDataViewBean bean = new AdhocDataViewBean();
            // The bean is put in diagnostic mode so that its export includes snapshot data.
            bean.setDiagnostic(true);
            bean.additionalCopyFrom(repository.getResource(null, "/public/adhoc/SnapshotView"), new Export());
            AdhocDataViewImpl imported = new AdhocDataViewImpl();
            imported.setParentFolder("/public/adhoc");
            imported.setName("ImportedSnapshotView");
            bean.additionalCopyTo(imported, new Import());

            String xml = new String(imported.getResourceLocal("stateXML").getData(), "UTF-8");
            assertTrue(xml, xml.contains("domainDataStrategy"));
        } finally {
            // The collector is deleted even when an assert fails, so it cannot leak into later
            // tests.
            collectors.delete(collector.getId());
        }
    }

    /**
     * Stands in for the export side: it writes nothing to disk and keeps all output in the test's
     * fields.
     */
    private class Export implements ResourceExportHandler {
        /**
         * Null references map to null beans, matching the null check in Import.
         */
        public ResourceReferenceBean handleReference(ResourceReference reference) {
            if (reference == null) {
                return null;
            }
            ResourceReferenceBean bean = new ResourceReferenceBean();
            // The external URI is the same string used as the map key, so Import gets back the
            // very same reference object.
            bean.setExternalURI(reference.getTargetURI());
            exported.put(reference.getTargetURI(), reference);
            return bean;
        }

        /**
         * The whole stream is read into memory and stored in snapshot. A read failure is rethrown
         * unchecked so the test fails.
         */
        public void handleData(Resource resource, String dataFileName, InputStream data) {
            try {
                snapshot = data.readAllBytes();
            } catch (java.io.IOException e) {
                throw new IllegalStateException(e);
            }
        }

        /**
         * Queuing and marking resources are not needed when only one bean is copied.
         */
        public void queueResource(String uri, boolean ignoreMissing) {
        }

        public void markExported(String uri) {
        }

        /**
         * No module configuration is given; null is returned.
         */
        public ResourceModuleConfiguration getConfiguration() {
            return null;
        }
    }

    /**
     * Stands in for the import side. It can only answer with what Export recorded in the shared
     * fields.
     */
    private class Import implements ResourceImportHandler {
        public ResourceReference handleReference(ResourceReferenceBean referenceBean) {
            // A URI that Export never recorded yields null.
            return referenceBean == null ? null : exported.get(referenceBean.getExternalURI());
        }

        /**
         * The file name and attribute are ignored; the one stored snapshot is returned, or null if
         * Export wrote none.
         */
        public byte[] handleData(ResourceBean resourceBean, String dataFileName, String dataAttribute) {
            return snapshot;
        }

        /**
         * Each URI is returned unchanged, so no path rewriting happens on import.
         */
        public String handleResource(String uri, boolean ignoreMissing) {
            return uri;
        }

        /**
         * Every path counts as present exactly when Export wrote a snapshot; this is the switch
         * between the two tests' outcomes.
         */
        public boolean fileExists(String path) {
            return snapshot != null;
        }

        /**
         * No source version is reported; null is returned.
         */
        public String getSourceJsVersion() {
            return null;
        }

        /**
         * No module configuration is given; null is returned.
         */
        public ResourceModuleConfiguration getConfiguration() {
            return null;
        }

        /**
         * No execution context is supplied; null is returned.
         */
        public ExecutionContext getExecutionContext() {
            return null;
        }
    }
}
