/*
 * Stores one event in both the live and the archive audit store and runs the transfer module. It
 * then checks that the audit database holds as many events of each kind as the store, and that the
 * last copied archive event matches the stored one.
 */
package com.brirenex.ji.logging.audit.export;

import static org.junit.Assert.assertEquals;

import com.brirenex.jasperserver.api.logging.audit.domain.AuditEvent;
import com.brirenex.jasperserver.api.logging.audit.domain.client.AuditEventImpl;
import com.brirenex.jasperserver.api.logging.audit.domain.client.AuditEventPropertyImpl;
import com.brirenex.ji.logging.audit.service.AuditService;

import java.util.Date;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.context.support.FileSystemXmlApplicationContext;

/**
 * The transfer module (bean "auditAccessTransferModule") copies the audit events of the program's audit store to the
 * separate audit database (audit.db.url), as the host's export run starts it.
 */
public class AuditAccessTransferModuleTest {

    static FileSystemXmlApplicationContext context;

    @BeforeClass
    public static void start() {
        context = new FileSystemXmlApplicationContext("file:src/main/webapp/WEB-INF/applicationContext.xml");
    }

    @AfterClass
    public static void stop() {
        context.close();
    }

    @Test
    public void storedEventsAreTransferredToTheAuditDatabaseOnce() {
        AuditService auditService = context.getBean("auditService", AuditService.class);
        AuditService auditDB = context.getBean("auditDBAuditService", AuditService.class);
        AuditEventImpl event = new AuditEventImpl();
        event.setEventType("runReport");
        event.setEventDate(new Date(7000));
        event.setUsername("transfer");
        AuditEventPropertyImpl property = new AuditEventPropertyImpl();
        property.setPropertyType("reportUri");
        property.setValue("/reports/sales");
        property.setAuditEvent(event);
        event.getAuditEventProperties().add(property);
        // The same event is imported into the live store (false) and the archive (true).
        auditService.importAuditEvent(event, false);
        auditService.importAuditEvent(event, true);

        AuditAccessTransferModule module = context.getBean("auditAccessTransferModule", AuditAccessTransferModule.class);
        // The module is initialised with a null context.
        module.init(null);
        // process runs once if toProcess allows it, then once more unconditionally. The equal
        // counts below then show that the second run adds no duplicates.
        if (module.toProcess()) {
            module.process();
        }
        module.process();

        assertEquals(auditService.getAuditEventCount(false), auditDB.getAuditEventCount(false));
        assertEquals(auditService.getAuditEventCount(true), auditDB.getAuditEventCount(true));
        // Up to 1000 archived events are read, and the last one is taken as the copy of the event
        // stored above.
        List<AuditEvent> copied = auditDB.getAllAuditEvents(0, 1000, true);
        AuditEvent copy = copied.get(copied.size() - 1);
        assertEquals("transfer", copy.getUsername());
        assertEquals("/reports/sales", copy.getAuditEventProperties().iterator().next().getValue());
    }
}
