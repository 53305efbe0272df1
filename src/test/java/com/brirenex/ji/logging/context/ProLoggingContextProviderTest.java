/*
 * Drives the provider's flush through the real Spring beans. A test logs a principal into Spring
 * Security's thread-bound context, sets the request type on the audit context and creates events
 * with properties. It then flushes and checks what stays in the provider's context and what
 * reaches the audit service. The provider, audit context and audit service are static and shared,
 * so the @After method resets the events, the authentication and the request type. onFlushContext
 * leaves the kept events in the context for inspection, while flushContext leaves it empty.
 */
package com.brirenex.ji.logging.context;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.brirenex.jasperserver.api.logging.audit.context.CloseableEvent;
import com.brirenex.jasperserver.api.logging.audit.context.RequestType;
import com.brirenex.jasperserver.api.logging.audit.domain.AuditEvent;
import com.brirenex.jasperserver.api.logging.audit.domain.AuditEventProperty;
import com.brirenex.jasperserver.api.logging.audit.domain.ReportMonitoringFact;
import com.brirenex.jasperserver.api.metadata.user.domain.client.UserImpl;
import com.brirenex.jasperserver.api.metadata.user.domain.impl.client.MetadataUserDetails;
import com.brirenex.ji.logging.audit.context.AuditContextImpl;
import com.brirenex.ji.logging.audit.service.AuditService;

import java.util.List;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.context.support.FileSystemXmlApplicationContext;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.context.SecurityContextHolder;

/**
 * The audit flush as the program wires it (bean "loggingContextProvider"): events are closed, offered to the
 * custom listeners, turned into report monitoring facts and handed to the audit service.
 */
public class ProLoggingContextProviderTest {

    static FileSystemXmlApplicationContext context;
    static ProLoggingContextProvider provider;
    static AuditContextImpl auditContext;
    static AuditService auditService;

    @BeforeClass
    public static void start() {
        context = new FileSystemXmlApplicationContext("file:src/main/webapp/WEB-INF/applicationContext.xml");
        provider = context.getBean("loggingContextProvider", ProLoggingContextProvider.class);
        auditContext = (AuditContextImpl) context.getBean("auditContext");
        auditService = context.getBean("auditService", AuditService.class);
    }

    @AfterClass
    public static void stop() {
        context.close();
    }

    @After
    public void clear() {
        provider.getContext().clearAllEvents();
        SecurityContextHolder.clearContext();
        auditContext.setRequestType(RequestType.INTERNAL);
    }

    /**
     * Wraps a user with the given name and tenant in MetadataUserDetails and installs it as an
     * authenticated token carrying the details' authorities, so flushed events see a program user
     * rather than a bare name.
     */
    private static void logIn(String username, String tenantId) {
        UserImpl user = new UserImpl();
        user.setUsername(username);
        user.setTenantId(tenantId);
        MetadataUserDetails principal = new MetadataUserDetails(user);
        SecurityContextHolder.getContext().setAuthentication(new UsernamePasswordAuthenticationToken(principal, "x", principal.getAuthorities()));
    }

    @Test
    public void listenersShapeAndVetoEventsAndMonitoringFactIsStored() {
        logIn("jane", null);
        auditContext.setRequestType(RequestType.GUI);
        // Baseline fact count, so the later check counts just the fact this flush adds.
        int facts = auditService.getReportMonitoringFactCount();

        AuditEvent report = auditContext.createAuditEvent("runReport", "/reports/sales", null);
        auditContext.addPropertyToAuditEvent("reportParam", "REPORT_CONNECTION=c", report);
        auditContext.addPropertyToAuditEvent("reportParam", "country=USA", report);
        auditContext.addPropertyToAuditEvent("queryExecutionTime", 120, report);
        auditContext.addPropertyToAuditEvent("reportExecutionTime", 300, report);
        AuditEvent dashboard = auditContext.createAuditEvent("dashboardEditing");
        auditContext.addPropertyToAuditEvent("dashboardAction", "refresh", dashboard);

        // Of the two events only the report run is expected to survive; the dashboardEditing event
        // is gone after this call.
        provider.onFlushContext();

        assertEquals(1, provider.getContext().getAllEvents().size());
        assertTrue(((CloseableEvent) report).isClosed());
        // The event was created with a null resource type and comes back as an empty string.
        assertEquals("", report.getResourceType());
        for (AuditEventProperty property : report.getAuditEventProperties()) {
            assertTrue(!property.getValue().startsWith("REPORT_CONNECTION"));
        }
        // Four properties were added and the REPORT_CONNECTION one was removed, leaving three.
        assertEquals(3, report.getAuditEventProperties().size());

        assertEquals(facts + 1, auditService.getReportMonitoringFactCount());
        // Reading one fact from offset facts picks the row this flush stored, provided new facts
        // come after the earlier ones.
        List<ReportMonitoringFact> stored = auditService.getAllReportMonitoringFacts(facts, 1);
        ReportMonitoringFact fact = stored.get(0);
        assertEquals("jane", fact.getUserName());
        // With a null tenant the fact records "organizations" as the organization.
        assertEquals("organizations", fact.getUserOrganization());
        assertEquals("GUI", fact.getEventContext());
        // The timings 120 and 300 come from the queryExecutionTime and reportExecutionTime
        // properties. The GUI request type set above became the event context checked just before.
        assertEquals(120, fact.getQueryExecutionTime());
        assertEquals(300, fact.getTotalReportExecutionTime());
    }

    @Test
    public void eventsOfExternalPrincipalsAreDroppedExceptFailedLogins() {
        // The principal is a bare string rather than MetadataUserDetails, which is the case the
        // test name calls an external principal.
        SecurityContextHolder.getContext().setAuthentication(new UsernamePasswordAuthenticationToken("ldapUser", "x"));
        auditContext.setRequestType(RequestType.GUI);
        auditContext.createAuditEvent("runReport");
        AuditEvent login = auditContext.createAuditEvent("login");
        auditContext.addPropertyToAuditEvent("loginFailure", "BAD_CREDENTIALS", login);

        provider.onFlushContext();

        // The runReport event is dropped and only the login carrying a loginFailure property is
        // kept.
        assertEquals(1, provider.getContext().getAllEvents().size());
        assertEquals(login, provider.getContext().getAllEvents().get(0));
    }

    @Test
    public void flushHandsEventsToTheAuditStoreWhichTheLicenceKeepsShut() {
        logIn("jane", "organization_1");
        auditContext.setRequestType(RequestType.GUI);
        int events = auditService.getAuditEventCount(false);
        auditContext.createAuditEvent("login");

        // Unlike onFlushContext, this call empties the context. The unchanged event count shows
        // the login never reached the store.
        provider.flushContext();

        assertTrue(provider.getContext().getAllEvents().isEmpty());
        assertEquals(events, auditService.getAuditEventCount(false));
    }
}
