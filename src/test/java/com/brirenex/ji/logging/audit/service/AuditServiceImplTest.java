/*
 * Exercises the audit store bean from the program's Spring configuration by comparing live and
 * archived event counts before and after each call. Both tests share one context built once per
 * class. Each test takes its baseline counts first, so it asserts differences and does not depend
 * on rows already in the embedded database. importAuditEvent writes to the live or the archived
 * side according to its boolean flag. saveEvent, archiveAuditEvents and purgeAuditEvents leave
 * both counts unchanged.
 */
package com.brirenex.ji.logging.audit.service;

import static org.junit.Assert.assertEquals;

import com.brirenex.jasperserver.api.logging.audit.domain.AuditEvent;
import com.brirenex.jasperserver.api.logging.audit.domain.AuditEventProperty;
import com.brirenex.jasperserver.api.logging.audit.domain.client.AuditEventImpl;
import com.brirenex.jasperserver.api.logging.audit.domain.client.AuditEventPropertyImpl;

import java.util.Date;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.context.support.FileSystemXmlApplicationContext;

/**
 * The audit store as the program wires it (bean "auditService", Hibernate over the embedded database).
 * Saving, archiving and purging sit behind the audit licence, which the program does not have.
 */
public class AuditServiceImplTest {

    static FileSystemXmlApplicationContext context;
    static AuditService auditService;

    @BeforeClass
    public static void start() {
        // The relative file URL resolves against the working directory, so the test must run from
        // the project root.
        context = new FileSystemXmlApplicationContext("file:src/main/webapp/WEB-INF/applicationContext.xml");
        auditService = context.getBean("auditService", AuditService.class);
    }

    @AfterClass
    public static void stop() {
        context.close();
    }

    /**
     * Builds an event by user jane with one property whose clob value is the value written twice,
     * so "jane" becomes "janejane". The property points back at its event and is added to the
     * event's property collection.
     */
    private static AuditEvent event(String type, Date date, String propertyType, String value) {
        AuditEventImpl event = new AuditEventImpl();
        event.setEventType(type);
        event.setEventDate(date);
        event.setUsername("jane");
        AuditEventPropertyImpl property = new AuditEventPropertyImpl();
        property.setPropertyType(propertyType);
        property.setValue(value);
        property.setClobValue(value + value);
        property.setAuditEvent(event);
        event.getAuditEventProperties().add(property);
        return event;
    }

    @Test
    public void importedEventsAreStoredListedAndArchivedApart() {
        int live = auditService.getAuditEventCount(false);
        int archived = auditService.getAuditEventCount(true);

        // The flag picks the side: false stores the report run among live events and true stores
        // the login in the archive, as the two counts below confirm.
        auditService.importAuditEvent(event("runReport", new Date(2000), "reportUri", "/reports/a"), false);
        auditService.importAuditEvent(event("login", new Date(1000), "username", "jane"), true);

        assertEquals(live + 1, auditService.getAuditEventCount(false));
        assertEquals(archived + 1, auditService.getAuditEventCount(true));

        // The first archived row is expected to be the login imported above, so this check depends
        // on the order the store returns and on reading from offset 0.
        List<AuditEvent> archive = auditService.getAllAuditEvents(0, 100, true);
        AuditEvent first = archive.get(0);
        assertEquals("login", first.getEventType());
        AuditEventProperty property = first.getAuditEventProperties().iterator().next();
        assertEquals("username", property.getPropertyType());
        assertEquals("janejane", property.getClobValue());
    }

    @Test
    public void savingArchivingAndPurgingDoNothingWithoutTheAuditLicence() {
        // An epoch-dated live event gives archiving and purging an old row to act on. Counting
        // after it means only the three calls below are measured.
        auditService.importAuditEvent(event("runReport", new Date(0), "reportUri", "/reports/old"), false);
        int live = auditService.getAuditEventCount(false);
        int archived = auditService.getAuditEventCount(true);

        auditService.saveEvent(event("runReport", new Date(), "reportUri", "/reports/b"));
        auditService.archiveAuditEvents();
        auditService.purgeAuditEvents();

        assertEquals(live, auditService.getAuditEventCount(false));
        assertEquals(archived, auditService.getAuditEventCount(true));
    }
}
