/*
 * Exercises the login audit advice from the full web application context by calling its
 * authenticate method directly with a fake join point in place of a real authentication manager.
 * Each case then reads the opened "login" audit event and checks its user name and properties. The
 * context and the beans taken from it are created once for the class. The audit request type is
 * set to GUI before any case runs and back to INTERNAL at the end. Logged events are cleared after
 * each case so the next case starts from an empty logging context.
 */
package com.brirenex.ji.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.brirenex.jasperserver.api.logging.audit.context.AuditContext;
import com.brirenex.jasperserver.api.logging.audit.context.RequestType;
import com.brirenex.jasperserver.api.logging.audit.context.RequestTypeListener;
import com.brirenex.jasperserver.api.logging.audit.domain.AuditEvent;
import com.brirenex.jasperserver.api.logging.audit.domain.AuditEventProperty;
import com.brirenex.jasperserver.api.logging.context.LoggingContextProvider;

import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

import org.aspectj.lang.ProceedingJoinPoint;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.context.support.FileSystemXmlApplicationContext;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.security.authentication.LockedException;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.Authentication;

/**
 * Login auditing as the program wires it (bean "authenticationManagerAuditLogger", advice around
 * AuthenticationManager.authenticate): one LOGIN event per attempt, with the outcome.
 */
public class AuthenticationManagerAuditLoggerTest {

    static FileSystemXmlApplicationContext context;
    static AuthenticationManagerAuditLogger logger;
    static AuditContext auditContext;
    static LoggingContextProvider loggingContextProvider;

    @BeforeClass
    public static void start() {
        // The file: path is resolved against the working directory, so these cases must be run
        // from the project root.
        context = new FileSystemXmlApplicationContext("file:src/main/webapp/WEB-INF/applicationContext.xml");
        logger = context.getBean("authenticationManagerAuditLogger", AuthenticationManagerAuditLogger.class);
        auditContext = context.getBean("auditContext", AuditContext.class);
        loggingContextProvider = context.getBean("loggingContextProvider", LoggingContextProvider.class);
        ((RequestTypeListener) auditContext).setRequestType(RequestType.GUI);
    }

    @AfterClass
    public static void stop() {
        ((RequestTypeListener) auditContext).setRequestType(RequestType.INTERNAL);
        context.close();
    }

    @After
    public void clear() {
        // Clearing after each case keeps one case's login event from being seen by the next case's
        // lookup.
        loggingContextProvider.getContext().clearAllEvents();
    }

    /** The authentication call the advice wraps: returns the result or throws the failure. */
    private static ProceedingJoinPoint call(final Object result) {
        // The proxy implements only ProceedingJoinPoint. proceed() throws the given object if it
        // is a RuntimeException and otherwise returns it, and every other method returns null. For
        // example, call(new BadCredentialsException("bad")) makes the advice see the
        // authentication fail.
        return (ProceedingJoinPoint) Proxy.newProxyInstance(ProceedingJoinPoint.class.getClassLoader(),
                new Class[] {ProceedingJoinPoint.class}, (proxy, method, args) -> {
                    if (method.getName().equals("proceed")) {
                        if (result instanceof RuntimeException) throw (RuntimeException) result;
                        return result;
                    }
                    return null;
                });
    }

    /**
     * Flattens the event's properties into a map keyed by property type. If a type occurs twice,
     * the later value wins.
     */
    private static Map<String, String> properties(AuditEvent event) {
        Map<String, String> map = new HashMap<String, String>();
        for (AuditEventProperty property : event.getAuditEventProperties()) {
            map.put(property.getPropertyType(), property.getValue());
        }
        return map;
    }

    @Test
    public void successfulLoginFillsTheEventUser() throws Throwable {
        Authentication attempt = new UsernamePasswordAuthenticationToken("jane", "secret");
        logger.authenticate(call(attempt), attempt);

        // On success the user name is set on the event itself and no extra properties are
        // attached.
        AuditEvent login = auditContext.getOpenedAuditEvent("login");
        assertEquals("jane", login.getUsername());
        assertEquals(0, login.getAuditEventProperties().size());
    }

    @Test
    public void failuresAreTaggedWithTheirReason() throws Throwable {
        Authentication attempt = new UsernamePasswordAuthenticationToken("jane", "wrong");
        try {
            logger.authenticate(call(new BadCredentialsException("bad")), attempt);
            fail();
        } catch (BadCredentialsException expected) {
        }
        AuditEvent login = auditContext.getOpenedAuditEvent("login");
        // On bad credentials the event has no user name. The attempted name is stored as a
        // "username" property, next to the failure reason.
        assertNull(login.getUsername());
        assertEquals("BAD_CREDENTIALS", properties(login).get("loginFailure"));
        assertEquals("jane", properties(login).get("username"));

        try {
            logger.authenticate(call(new LockedException("locked")), attempt);
            fail();
        } catch (LockedException expected) {
        }
        // The same event object, read again after a locked-account failure, now carries the user
        // name on the event. Its reason is LOCKED_ACCOUNT and the "username" property is gone.
        assertEquals("jane", login.getUsername());
        assertEquals("LOCKED_ACCOUNT", properties(login).get("loginFailure"));
        assertNull(properties(login).get("username"));
    }
}
