/*
 * Before each request continues down the filter chain, records the current user's qualified name
 * and HTTP session id in the Log4j thread context, under the USER_ID and SESSION_ID names from
 * FilterBy, so log lines written later on the same thread can carry them. The user value comes
 * from Spring Security's current Authentication, combined with the principal's tenant id through
 * the injected multi-tenancy configuration. Both values fall back to an empty string when there is
 * no authenticated user or no existing session.
 */
package com.brirenex.ji.jaxrs.diagnostic;

import com.brirenex.jasperserver.api.common.util.diagnostic.FilterBy;
import com.brirenex.jasperserver.api.metadata.user.domain.TenantQualified;
import com.brirenex.jasperserver.multipleTenancy.MultiTenancyConfiguration;

import java.io.IOException;

import javax.annotation.Resource;
import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.logging.log4j.ThreadContext;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Component;
import org.springframework.web.filter.GenericFilterBean;

@Component("diagnosticLoggingFilterPRO")
public class DiagnosticLoggingFilterPRO extends GenericFilterBean {

    /**
     * Used only to combine the tenant id and user name into the value logged as the user id.
     */
    @Resource
    private MultiTenancyConfiguration multiTenancyConfiguration;

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
        // The context must be filled before chain.doFilter, so that logging done while the request
        // is processed sees these values.
        putUserIdAndSessionIdIntoLoggingContext(request);
        chain.doFilter(request, response);
    }

    private void putUserIdAndSessionIdIntoLoggingContext(ServletRequest request) {
        String userId = retrieveUserId();
        // A value is always put, even the empty string, so each request replaces whatever an
        // earlier request left for this key on the same thread.
        ThreadContext.put(FilterBy.USER_ID.name(), userId);
        String sessionId = retrieveSessionId(request);
        ThreadContext.put(FilterBy.SESSION_ID.name(), sessionId);
    }

    private String retrieveUserId() {
        Authentication auth = SecurityContextHolder.getContext().getAuthentication();
        if (auth != null && auth.isAuthenticated()) {
            String userName = auth.getName();
            String tenantId = null;
            Object prinsipal = auth.getPrincipal();
            // When the principal carries no tenant information, tenantId stays null and is passed
            // as null to makeQualifiedName.
            if (prinsipal != null && prinsipal instanceof TenantQualified) {
                TenantQualified principal = (TenantQualified) prinsipal;
                tenantId = principal.getTenantId();
            }
            return multiTenancyConfiguration.makeQualifiedName(tenantId, userName);
        }
        return "";
    }

    private String retrieveSessionId(ServletRequest request) {
        String sessionId = "";
        // The cast below requires the request to be an HttpServletRequest; any other
        // ServletRequest fails with ClassCastException.
        if (request != null) {
            // don't create new session - if the session id does not exists, let it be empty
            javax.servlet.http.HttpSession session = ((HttpServletRequest) request).getSession(false);
            if (session != null) {
                sessionId = session.getId();
            }
        }
        return sessionId;
    }
}
