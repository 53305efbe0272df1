/*
 * Starts the whole application context from src/main/webapp once for the class and takes the audit
 * context and the logging context provider from it. Each test sets the request type and, where
 * needed, an authentication. The @After method clears all logged events, resets the request type
 * to INTERNAL and clears the security context, so no event or user carries over into the next
 * test. Events made by createAuditEvent are found in the logging context.
 */
package com.brirenex.ji.logging.audit.context;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.brirenex.commons.semantic.datasource.SemanticLayerDataSource;
import com.brirenex.commons.semantic.datasource.SemanticLayerFactory;
import com.brirenex.commons.semantic.datasource.SemanticLayerQueryExecuterFactory;
import com.brirenex.commons.semantic.impl.SchemaImpl;
import com.brirenex.commons.semantic.util.GoverningUtil;
import com.brirenex.jasperserver.api.JSException;
import com.brirenex.jasperserver.api.engine.common.service.EngineService;
import com.brirenex.jasperserver.api.logging.audit.context.AuditContext;
import com.brirenex.jasperserver.api.logging.audit.context.RequestType;
import com.brirenex.jasperserver.api.logging.audit.domain.AuditEvent;
import com.brirenex.jasperserver.api.logging.audit.domain.AuditEventProperty;
import com.brirenex.jasperserver.api.logging.context.LoggingContextProvider;
import com.brirenex.jasperserver.api.metadata.common.service.RepositoryService;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import net.sf.jasperreports.engine.DefaultJasperReportsContext;
import net.sf.jasperreports.engine.JRValueParameter;
import net.sf.jasperreports.engine.design.JRDesignDataset;
import net.sf.jasperreports.engine.design.JRDesignQuery;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.context.support.FileSystemXmlApplicationContext;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.context.SecurityContextHolder;

/**
 * The audit context as the program wires it (bean "auditContext"): events opened per type and request type,
 * properties through the registered converters.
 */
public class AuditContextImplTest {

    static FileSystemXmlApplicationContext context;
    static AuditContextImpl auditContext;
    static LoggingContextProvider loggingContextProvider;

    @BeforeClass
    public static void start() {
        // The file path is relative, so the test has to run from the module folder.
        context = new FileSystemXmlApplicationContext("file:src/main/webapp/WEB-INF/applicationContext.xml");
        auditContext = (AuditContextImpl) context.getBean("auditContext");
        loggingContextProvider = context.getBean("loggingContextProvider", LoggingContextProvider.class);
    }

    @AfterClass
    public static void stop() {
        context.close();
    }

    @After
    public void clear() {
        // Clearing is needed because getAuditEvents counts every event of a type, including those
        // left by earlier tests.
        loggingContextProvider.getContext().clearAllEvents();
        auditContext.setRequestType(RequestType.INTERNAL);
        SecurityContextHolder.clearContext();
    }

    @Test
    public void opensFillsAndClosesOneEventPerType() {
        // The event's username is taken from this authentication.
        SecurityContextHolder.getContext().setAuthentication(new UsernamePasswordAuthenticationToken("jane", "x"));
        auditContext.setRequestType(RequestType.GUI);

        // The resource type is stored as the simple class name: ...domain.ReportUnit becomes
        // ReportUnit.
        AuditEvent event = auditContext.createAuditEvent("runReport", "/reports/sales", "com.brirenex.jasperserver.api.metadata.jasperreports.domain.ReportUnit");
        assertEquals("jane", event.getUsername());
        assertEquals("GUI", event.getRequestType());
        assertEquals("ReportUnit", event.getResourceType());
        assertTrue(loggingContextProvider.getContext().getAllEvents().contains(event));
        // While an event of the type is open, createAuditEvent returns that same event rather than
        // a new one.
        assertSame(event, auditContext.createAuditEvent("runReport"));

        // The Long 120 passes through the converter registered for reportExecutionTime and is
        // stored as the string "120".
        auditContext.addPropertyToAuditEvent("reportExecutionTime", 120L, event);
        AuditEventProperty property = event.getAuditEventProperties().iterator().next();
        assertEquals("reportExecutionTime", property.getPropertyType());
        assertEquals("120", property.getValue());

        // After closing, no event of the type is open, so the next create makes a second one. Both
        // are kept, which gives the count of 2.
        auditContext.closeAuditEvent(event);
        assertNull(auditContext.getOpenedAuditEvent("runReport"));
        assertNotNull(auditContext.createAuditEvent("runReport"));
        assertEquals(2, auditContext.getAuditEvents("runReport").size());
    }

    @Test
    public void aDomainQueryOfAReportIsAddedToItsEvent() throws Exception {
        auditContext.setRequestType(RequestType.GUI);
        AuditEvent event = auditContext.createAuditEvent("runReport");
        SemanticLayerDataSource domain = (SemanticLayerDataSource) context.getBean("concreteRepository", RepositoryService.class)
                .getResource(null, "/domains/SampleDomain");
        Map<String, Object> values = new HashMap<String, Object>();
        // The data source service fills values with the report parameters, among them slFactory
        // and slSchema used below.
        context.getBean("engineService", EngineService.class).createDataSourceService(domain).setReportParameterValues(values);
        SemanticLayerFactory factory = (SemanticLayerFactory) values.get("slFactory");
        SchemaImpl schema = (SchemaImpl) values.get("slSchema");
        JRDesignQuery query = new JRDesignQuery();
        query.setLanguage("domain");
        // The domain query selects one field, customer_city, and its text is the query's XML form.
        query.setText(factory.getXMLFromQuery(factory.newQueryFromPresentationObjects(
                Collections.singletonList(schema.getPresentationObjectById("customer_city")), null)));
        JRDesignDataset dataset = new JRDesignDataset(DefaultJasperReportsContext.getInstance(), true);
        dataset.setQuery(query);
        Map<String, JRValueParameter> parameters = new HashMap<String, JRValueParameter>();
        // Each parameter value is wrapped so that the query executer factory can take it as a
        // JRValueParameter.
        for (Map.Entry<String, Object> value : values.entrySet()) {
            parameters.put(value.getKey(), GoverningUtil.createGoverningParameter(value.getKey(), value.getValue()));
        }
        // Creating the executer is enough: it is closed at once and never run, yet the open
        // runReport event receives a domainQuery property.
        new SemanticLayerQueryExecuterFactory().createQueryExecuter(dataset, parameters).close();

        AuditEventProperty property = event.getAuditEventProperties().iterator().next();
        assertEquals("domainQuery", property.getPropertyType());
        // The query XML is kept as the clob value, equal to the text set on the query.
        assertEquals(query.getText(), property.getClobValue());
    }

    @Test
    public void eventTypesAreAuditedPerRequestType() {
        auditContext.setRequestType(RequestType.INTERNAL);
        // Under INTERNAL, login is not audited and createAuditEvent returns null, while runReport
        // is audited.
        assertNull(auditContext.createAuditEvent("login"));
        assertNotNull(auditContext.createAuditEvent("runReport"));

        auditContext.setRequestType(RequestType.WEB_SERVICES);
        AuditEvent login = auditContext.createAuditEvent("login");
        assertEquals("WEB_SERVICES", login.getRequestType());
        // An unconfigured event type gives null here too.
        assertNull(auditContext.createAuditEvent("noSuchEvent"));
    }

    @Test
    public void callbackFailureIsRecordedOnOpenEventsAndUnknownPropertyIsRefused() {
        auditContext.setRequestType(RequestType.GUI);
        final AuditEvent event = auditContext.createAuditEvent("adHocEditing");

        // The callback's exception is recorded on the events open at that moment. The test
        // continues after the call, so doInAuditContext does not let the exception out.
        auditContext.doInAuditContext(new AuditContext.AuditContextCallback() {
            public void execute() {
                throw new IllegalStateException("view failed");
            }
        });
        AuditEventProperty exception = event.getAuditEventProperties().iterator().next();
        assertEquals("exception", exception.getPropertyType());
        assertEquals("view failed", exception.getValue());
        // The message becomes the value, and the clob holds text that names the exception class.
        assertTrue(exception.getClobValue().contains("IllegalStateException"));

        try {
            // A property type with no registered converter makes addPropertyToAuditEvent throw
            // JSException.
            auditContext.addPropertyToAuditEvent("notRegistered", "x", event);
            fail();
        } catch (JSException expected) {
        }
    }
}
