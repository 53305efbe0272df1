package com.brirenex.ji.logging.filter;

import com.brirenex.jasperserver.api.JSException;
import com.brirenex.jasperserver.api.logging.audit.context.AuditContext;
import com.brirenex.jasperserver.api.logging.audit.domain.AuditEvent;
import com.brirenex.jasperserver.api.logging.filter.BasicLoggingFilter;
import com.brirenex.jasperserver.api.logging.audit.context.RequestType;
import com.brirenex.jasperserver.api.logging.audit.context.RequestTypeListener;

import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;

import org.springframework.security.access.AccessDeniedException;

/*
 * A JasperReports Server Professional extension of <code>BasicLoggingFilter</code> class.
 * To differentiate GUI and Web Services requests the following things are added onto the base functionality:
 * <p/>
 * - <code>setRequestTypeMapping</code> method, which sets a map that contains mappings between
 * request types and regular expressions for uri matching;
 * - <code>setRequestTypeListener</code> method that injects the listener which receives
 * the request type of incoming requests;
 * - <code>beforeChain</code> method has been overridden. It checks for appropriate type of the incoming request and
 * calls the listener;
 * - <code>logException</code> method has been overridden. It adds the exception to all opened audit events.
 */
public class ProLoggingFilter extends BasicLoggingFilter {

    private RequestTypeListener requestTypeListener;
    private AuditContext auditContext;
    private Map<RequestType, String> requestTypeMapping;

    public void setRequestTypeListener(RequestTypeListener requestTypeListener) {
        this.requestTypeListener = requestTypeListener;
    }

    public void setAuditContext(AuditContext auditContext) {
        this.auditContext = auditContext;
    }
    
    public void setRequestTypeMapping(Map<RequestType, String> requestTypeMapping) {
        this.requestTypeMapping = requestTypeMapping;
    }

    /**
     * The same Throwable is attached under "exception" to every audit event currently open.
     */
    private void addExceptionToAllOpenedEvents(Throwable ex) {
            List<AuditEvent> auditEvents = auditContext.getOpenedAuditEvents();
            //adding exception to all opened events
            for (AuditEvent auditEvent : auditEvents) {
                auditContext.addPropertyToAuditEvent("exception", ex, auditEvent);
            }
        }

    private Throwable getExceptionFromRequest(ServletRequest request) {
        Throwable ex = null;
        //the "flowExecutionException" attribute takes precedence over the "exception" attribute
        if (request.getAttribute("flowExecutionException") != null) {
            ex = (Exception) request.getAttribute("flowExecutionException");
        } else {
            ex = (Exception) request.getAttribute("exception");
        }


        //if we have exception and it's not JS Exception or e.g. AccessDeniedException then trying to get true cause
        // (in some cases it can be RuntimeException with true but not visible cause)
        if (ex != null
                && !(ex instanceof JSException)
                && !(ex instanceof AccessDeniedException)
                && ex.getCause() != null) ex = ex.getCause();

        // Only one level of cause is unwrapped, so a wrapper around a wrapper yields the inner
        // wrapper. JSException and AccessDeniedException are returned as they are.
        return ex;
    }

    private RequestType getRequestType(HttpServletRequest request) {
        // Strips the context path so the pattern sees the in-application path, e.g. URI
        // "/jasperserver/services/repo" with context "/jasperserver" gives "/services/repo".
        String requestUri = request.getRequestURI().substring(request.getContextPath().length());
        // requestTypeMapping must hold a WEB_SERVICES entry, because Pattern.compile cannot take
        // null.
        String webServicesUriPattern = requestTypeMapping.get(RequestType.WEB_SERVICES);
        // The pattern is compiled on every request, and matches() requires the whole path to
        // match, not just a part.
        Matcher matcher = Pattern.compile(webServicesUriPattern).matcher(requestUri);
        if (matcher.matches()) {
            return RequestType.WEB_SERVICES;
        } else {
            // Any path that does not match the web services pattern is counted as GUI.
            return RequestType.GUI;
        }
    }

    protected void beforeChain(ServletRequest request) throws ServletException {
        if (request instanceof HttpServletRequest) {
            // The listener is told the request type before the chain runs. Non-HTTP requests are
            // refused outright.
            requestTypeListener.setRequestType(getRequestType((HttpServletRequest) request));
        } else {
            throw new ServletException("Can only process HttpServletRequest");
        }
    }

    protected void logException(ServletRequest request, Exception e) throws ServletException {
        // An exception passed in directly takes precedence over any stored in request attributes.
        Throwable ex = (e != null) ? e : getExceptionFromRequest(request);
        if (ex != null) {
            addExceptionToAllOpenedEvents(ex);
        }
    }

}
