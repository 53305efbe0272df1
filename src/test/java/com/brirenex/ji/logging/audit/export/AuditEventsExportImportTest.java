/*
 * Starts the application context once per class and uses its audit service to seed and count
 * events, with a fresh temporary folder per test as the export target. parameters gives only names
 * to the modules; getParameterValues answers null for every name. The first test exports and then
 * imports everything, which doubles both counts. The second shows that without
 * include-audit-events neither step changes anything.
 */
package com.brirenex.ji.logging.audit.export;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.brirenex.jasperserver.api.logging.audit.domain.AuditEvent;
import com.brirenex.jasperserver.api.logging.audit.domain.AuditEventProperty;
import com.brirenex.jasperserver.api.logging.audit.domain.client.AuditEventImpl;
import com.brirenex.jasperserver.api.logging.audit.domain.client.AuditEventPropertyImpl;
import com.brirenex.jasperserver.export.Parameters;
import com.brirenex.jasperserver.export.modules.ModuleContexts;
import com.brirenex.ji.logging.audit.service.AuditService;

import java.io.File;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.stream.Collectors;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.context.support.FileSystemXmlApplicationContext;

/**
 * Audit events exported by the program's export module (bean "auditEventsExporter") from the audit store, one file
 * per event and the count in the index, and imported back by "auditEventsImporter".
 */
public class AuditEventsExportImportTest {

    static FileSystemXmlApplicationContext context;
    static AuditService auditService;

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @BeforeClass
    public static void start() {
        context = new FileSystemXmlApplicationContext("file:src/main/webapp/WEB-INF/applicationContext.xml");
        auditService = context.getBean("auditService", AuditService.class);
    }

    @AfterClass
    public static void stop() {
        context.close();
    }

    private static Parameters parameters(String... names) {
        return new Parameters() {
            public Iterator<String> getParameterNames() {
                return Arrays.asList(names).iterator();
            }

            public String[] getParameterValues(String name) {
                return null;
            }
        };
    }

    /**
     * Reads at most 10000 events from one store and keeps those of the given user.
     */
    private static List<AuditEvent> eventsOf(String username, boolean fromArchive) {
        return auditService.getAllAuditEvents(0, 10000, fromArchive).stream()
                .filter(e -> username.equals(e.getUsername())).collect(Collectors.toList());
    }

    @Test
    public void exportedEventsAreImportedBackWithTheirProperties() {
        AuditEventImpl event = new AuditEventImpl();
        event.setEventType("runReport");
        event.setEventDate(new Date(5000));
        event.setUsername("exporter");
        event.setResourceUri("/reports/sales");
        AuditEventPropertyImpl property = new AuditEventPropertyImpl();
        property.setPropertyType("reportExecutionTime");
        property.setValue("120");
        property.setAuditEvent(event);
        event.getAuditEventProperties().add(property);
        // One event is seeded in each store. The counts taken next also include events left by any
        // earlier test in the same context.
        auditService.importAuditEvent(event, false);
        auditService.importAuditEvent(event, true);
        int live = auditService.getAuditEventCount(false);
        int archived = auditService.getAuditEventCount(true);

        Element index = DocumentHelper.createElement("module");
        AuditEventsExporter exporter = context.getBean("auditEventsExporter", AuditEventsExporter.class);
        exporter.init(ModuleContexts.exporting(parameters("include-audit-events"), index, folder.getRoot()));
        exporter.process();
        // The index records the live and archive counts as text.
        assertEquals(String.valueOf(live), index.elementText("auditEvents"));
        assertEquals(String.valueOf(archived), index.elementText("auditEventsArchive"));
        // Event files are numbered up to the live count, so with 5 live events the file 5.xml must
        // exist.
        assertTrue(new File(folder.getRoot(), "audit/events/" + live + ".xml").isFile());

        AuditEventsImporter importer = context.getBean("auditEventsImporter", AuditEventsImporter.class);
        // The importer reads the same folder and the index the exporter filled.
        importer.init(ModuleContexts.importing(parameters("include-audit-events"), folder.getRoot()), index);
        importer.process();
        // Import adds every exported event again rather than merging, so each count doubles.
        assertEquals(2 * live, auditService.getAuditEventCount(false));
        assertEquals(2 * archived, auditService.getAuditEventCount(true));
        List<AuditEvent> imported = eventsOf("exporter", false);
        // The user now has the seeded event and its imported copy, and index 1 is taken as the
        // copy.
        assertEquals(2, imported.size());
        AuditEvent copy = imported.get(1);
        assertEquals("/reports/sales", copy.getResourceUri());
        // The event date survives the round trip to the millisecond.
        assertEquals(5000, copy.getEventDate().getTime());
        AuditEventProperty copiedProperty = copy.getAuditEventProperties().iterator().next();
        assertEquals("reportExecutionTime", copiedProperty.getPropertyType());
        assertEquals("120", copiedProperty.getValue());
        assertEquals(2, eventsOf("exporter", true).size());
    }

    @Test
    public void withoutTheParameterNothingIsExportedOrImported() {
        Element index = DocumentHelper.createElement("module");
        AuditEventsExporter exporter = context.getBean("auditEventsExporter", AuditEventsExporter.class);
        exporter.init(ModuleContexts.exporting(parameters("everything"), index, folder.getRoot()));
        // toProcess is false without include-audit-events. Calling process anyway writes nothing,
        // not even the audit folder.
        assertFalse(exporter.toProcess());
        exporter.process();
        assertFalse(new File(folder.getRoot(), "audit").exists());

        int live = auditService.getAuditEventCount(false);
        // The index claims 3 events, yet without the parameter the importer adds none.
        index.addElement("auditEvents").addText("3");
        AuditEventsImporter importer = context.getBean("auditEventsImporter", AuditEventsImporter.class);
        importer.init(ModuleContexts.importing(parameters("everything"), folder.getRoot()), index);
        importer.process();
        assertEquals(live, auditService.getAuditEventCount(false));
    }
}
