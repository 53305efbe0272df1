/*
 * Runs the filter bean from the program's Spring configuration on proxy requests and records what
 * the shared audit context holds while the chain runs. requestTypeOf reads the request type from
 * inside the chain, since that is when the filter has set it. The failure test makes the chain
 * create an audit event and then throw, and afterwards checks what the filter did with the event
 * and the context.
 */
package com.brirenex.ji.logging.filter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.brirenex.jasperserver.api.logging.audit.context.AuditContext;
import com.brirenex.jasperserver.api.logging.audit.context.RequestType;
import com.brirenex.jasperserver.api.logging.audit.context.RequestTypeListener;
import com.brirenex.jasperserver.api.logging.audit.domain.AuditEvent;
import com.brirenex.jasperserver.api.logging.audit.domain.AuditEventProperty;
import com.brirenex.jasperserver.api.logging.context.LoggingContextProvider;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.context.support.FileSystemXmlApplicationContext;

/**
 * The request-type logging filter as web.xml reaches it (bean "loggingFilter"): the request type is set from
 * the path, failures are added to the open audit events, and the logging context is flushed at the end.
 */
public class ProLoggingFilterTest {

    static FileSystemXmlApplicationContext context;
    static Filter filter;
    static AuditContext auditContext;
    static LoggingContextProvider loggingContextProvider;

    @BeforeClass
    public static void start() {
        context = new FileSystemXmlApplicationContext("file:src/main/webapp/WEB-INF/applicationContext.xml");
        filter = context.getBean("loggingFilter", Filter.class);
        auditContext = context.getBean("auditContext", AuditContext.class);
        loggingContextProvider = context.getBean("loggingContextProvider", LoggingContextProvider.class);
    }

    @AfterClass
    public static void stop() {
        context.close();
    }

    /**
     * A dynamic proxy answers getRequestURI with the path under context "/ji" and answers
     * getContextPath. Every other call returns null, so the filter can rely only on those two.
     */
    private static HttpServletRequest request(final String uri) {
        return (HttpServletRequest) Proxy.newProxyInstance(ProLoggingFilterTest.class.getClassLoader(),
                new Class[] {HttpServletRequest.class}, (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "getRequestURI": return "/ji" + uri;
                        case "getContextPath": return "/ji";
                        default: return null;
                    }
                });
    }

    private static RequestType requestTypeOf(String uri) throws Exception {
        final List<RequestType> seen = new ArrayList<RequestType>();
        // The response is passed as null. The chain lambda adds one entry, so get(0) throws
        // IndexOutOfBoundsException if the filter never calls the chain.
        filter.doFilter(request(uri), null, (req, resp) -> seen.add(((RequestTypeListener) auditContext).getRequestType()));
        return seen.get(0);
    }

    @Test
    public void requestTypeFollowsThePath() throws Exception {
        assertEquals(RequestType.WEB_SERVICES, requestTypeOf("/rest_v2/reports/sales"));
        assertEquals(RequestType.WEB_SERVICES, requestTypeOf("/services/repository"));
        assertEquals(RequestType.GUI, requestTypeOf("/flow.html"));
        // A bare "/rest_v2" with no trailing path counts as GUI, unlike "/rest_v2/reports/sales"
        // above.
        assertEquals(RequestType.GUI, requestTypeOf("/rest_v2"));
    }

    @Test
    public void failureIsAddedToOpenEventsAndContextIsFlushed() throws Exception {
        // A one-element array holds the event because the lambda can only capture effectively
        // final locals.
        final AuditEvent[] opened = new AuditEvent[1];
        FilterChain failing = (req, resp) -> {
            opened[0] = auditContext.createAuditEvent("adHocEditing");
            throw new ServletException("view not found");
        };
        try {
            // The filter must let the ServletException through; fail() runs only if doFilter
            // returns normally.
            filter.doFilter(request("/flow.html"), null, failing);
            fail();
        } catch (ServletException expected) {
        }
        // The event created inside the chain gets an "exception" property holding the thrown
        // message.
        AuditEventProperty exception = opened[0].getAuditEventProperties().iterator().next();
        assertEquals("exception", exception.getPropertyType());
        assertEquals("view not found", exception.getValue());
        // The provider's context is empty afterwards, so the flush ran even though the chain
        // threw.
        assertTrue(loggingContextProvider.getContext().getAllEvents().isEmpty());
    }
}
