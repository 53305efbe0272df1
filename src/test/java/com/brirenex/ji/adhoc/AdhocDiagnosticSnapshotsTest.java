/*
 * Creates a diagnostic collector filtered on one view URI, with data snapshots included. The
 * snapshots service is then asked about that URI with a repo: prefix and about another URI, and it
 * sets cache options from a diagnosticReportURI parameter. The collector is deleted in finally, so
 * it never stays running in the context the tests share.
 */
package com.brirenex.ji.adhoc;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.brirenex.commons.dataset.DataSetCacheOptions;
import com.brirenex.jasperserver.dto.logcapture.CollectorSettings;
import com.brirenex.jasperserver.dto.logcapture.LogFilterParameters;
import com.brirenex.jasperserver.dto.logcapture.ResourceAndSnapshotFilter;
import com.brirenex.ji.adhoc.service.AdhocDiagnosticSnapshotsService;
import com.brirenex.ji.diagnostic.DiagnosticCollectorService;

import java.util.Collections;

import org.junit.Test;
import org.springframework.context.ApplicationContext;

/**
 * The program's diagnostic snapshots of views: a view a running diagnostic collector watches with data snapshots has
 * its data marked to be collected, whichever form of its URI the strategies pass on.
 */
public class AdhocDiagnosticSnapshotsTest {

    @Test
    public void dataOfAViewWatchedByARunningCollectorIsCollected() throws Exception {
        ApplicationContext context = AdhocContext.get();
        DiagnosticCollectorService collectors = context.getBean("diagnosticCollectorService", DiagnosticCollectorService.class);
        // The filter names the view by its plain URI, without a repo: prefix, at low verbosity.
        CollectorSettings collector = collectors.create(new CollectorSettings().setName("viewSnapshots").setVerbosity("low")
                .setLogFilterParameters(new LogFilterParameters().setResourceAndSnapshotFilter(
                        new ResourceAndSnapshotFilter().setResourceUri("/public/adhoc/Watched").setIncludeDataSnapshots(true))));
        try {
            AdhocDiagnosticSnapshotsService snapshots = context.getBean("adhocDiagnosticSnapshotsService", AdhocDiagnosticSnapshotsService.class);
            // The prefixed form still matches the collector's plain URI, while an unwatched view
            // does not.
            assertTrue(snapshots.checkIfCollectingData("repo:/public/adhoc/Watched"));
            assertFalse(snapshots.checkIfCollectingData("/public/adhoc/Other"));

            DataSetCacheOptions options = new DataSetCacheOptions();
            // Only the parameters map is given; the view is found through its diagnosticReportURI
            // entry.
            snapshots.setDiagnosticCacheOptions(null, Collections.singletonMap("diagnosticReportURI", "repo:/public/adhoc/Watched"),
                    null, options);
            assertTrue(options.isCollected());
            assertFalse(options.isDiagnosed());
        } finally {
            // Deleted by the id that create returned, whether or not the checks passed.
            collectors.delete(collector.getId());
        }
    }
}
