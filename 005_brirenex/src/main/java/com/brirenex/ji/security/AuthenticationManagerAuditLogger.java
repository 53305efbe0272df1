/*
 * Records each login attempt on a login audit event around an authentication call. Before
 * proceeding, it opens or reuses the event and stores the entered username and organization as
 * properties. On success it moves these into the event's user and tenant fields. On failure it
 * adds a failure code, and for some causes it makes the same move. Every step goes through the
 * injected audit context.
 */
package com.brirenex.ji.security;

import com.brirenex.jasperserver.api.logging.audit.context.AuditContext;
import com.brirenex.jasperserver.api.logging.audit.domain.AuditEvent;
import com.brirenex.jasperserver.api.logging.audit.domain.AuditEventProperty;
import com.brirenex.jasperserver.api.metadata.user.domain.TenantQualified;
import com.brirenex.jasperserver.api.metadata.user.domain.User;

import java.util.Iterator;

import org.aspectj.lang.ProceedingJoinPoint;
import org.springframework.security.AccountExpiredException;
import org.springframework.security.Authentication;
import org.springframework.security.AuthenticationException;
import org.springframework.security.BadCredentialsException;
import org.springframework.security.CredentialsExpiredException;
import org.springframework.security.DisabledException;
import org.springframework.security.LockedException;
import org.springframework.security.providers.UsernamePasswordAuthenticationToken;
import org.springframework.security.userdetails.UsernameNotFoundException;

/*
 * Aspect class that audits authentication attempts and their results.
 */
public class AuthenticationManagerAuditLogger {

    private AuditContext auditContext;

    /**
     * Must be called before authenticate or beforeMakeUserLoggedIn, because every method reaches
     * the login event only through this context.
     */
    public void setAuditContext(AuditContext auditContext) {
        this.auditContext = auditContext;
    }

    /**
     * Wraps the real authenticate call held by the join point. The attempt is audited before
     * proceed, so it is recorded even when proceed throws, and each caught exception is rethrown
     * unchanged.
     */
    public Object authenticate(ProceedingJoinPoint call, Authentication authentication) throws Throwable {
        try {
            //audit attempt
            auditAuthenticationAttempt(authentication);
            //invocation
        	Authentication auth = (Authentication) call.proceed();
            //auditing result in case of success authorization
            auditSuccessAuthentication(auth);
            return auth;
        } catch (UsernameNotFoundException e) {
            // An unknown user or a bad password passes false, so the typed username stays only a
            // property and is not set as the event's user.
            auditAuthenticationFailure("USER_NOT_FOUND", false);
            throw e;
        } catch (BadCredentialsException e) {
            auditAuthenticationFailure("BAD_CREDENTIALS", false);
            throw e;
        } catch (LockedException e) {
            // Locked, disabled or expired cases pass true, which moves the username and
            // organization properties into the event's user and tenant fields.
            auditAuthenticationFailure("LOCKED_ACCOUNT", true);
            throw e;
        } catch (DisabledException e) {
            auditAuthenticationFailure("DISABLED_ACCOUNT", true);
            throw e;
        } catch (AccountExpiredException e) {
            auditAuthenticationFailure("EXPIRED_ACCOUNT", true);
            throw e;
        } catch (CredentialsExpiredException e) {
            auditAuthenticationFailure("EXPIRED_CREDENTIALS", true);
            throw e;
        } catch (AuthenticationException e) {
            // Java needs this supertype catch after its subtypes. Only this catch-all case also
            // stores the exception itself on the event.
            addExceptionToAuditEvent(e);
            auditAuthenticationFailure("AUTH_FAILURE", false);
            throw e;
        }
    }

    /**
     * Prefers the tenant from the token's details and falls back to the principal. For example,
     * details without a tenant and a TenantQualified principal with org1 give org1; if neither is
     * TenantQualified, the result stays the empty string.
     */
    private String getTenantId(UsernamePasswordAuthenticationToken authentication) {
        String tId = "";

        //details is first priority, because details is where tenantid can be passed
        Object details = authentication.getDetails();
        if (details instanceof TenantQualified) {
            tId = ((TenantQualified) details).getTenantId();
        }

        //if there wasn't tenantId, we can check principal
        if (tId == null || tId.trim().length() == 0) {
            Object principal = authentication.getPrincipal();
            if (principal != null && principal instanceof TenantQualified) {
                tId = ((TenantQualified) principal).getTenantId();
            }
        }
        return tId;
    }

    /**
     * Acts only for username/password tokens, so other token types leave no login event from this
     * step.
     */
    private void auditAuthenticationAttempt(final Authentication authentication) {
        auditContext.doInAuditContext(new AuditContext.AuditContextCallback() {
            public void execute() {
                if (authentication != null && authentication instanceof UsernamePasswordAuthenticationToken) {
                    //reusing the login event left opened by previous tries to login
                    AuditEvent auditEvent = auditContext.getOpenedAuditEvent("login");
                    // Repeated tries share one event: an open one is reused and its old properties
                    // are cleared, so only the latest attempt's values remain.
                    if (auditEvent == null) {
                        auditEvent = auditContext.createAuditEvent("login");
                    } else {
                        //clearing all properties from previous tries to login
                        auditEvent.getAuditEventProperties().clear();
                    }
                    if (auditEvent != null) {
                        //reset auditEvent's affected tenant and user, otherwise it's ununderstandable who actually signed in
                        auditEvent.setUsername(null);
                        auditEvent.setTenantId(null);
                    }
                    //creating username attempt property
                    String username = authentication.getName();
                    // These are stored as properties, not fields, so the success or failure step
                    // decides whether they become the event's user and tenant.
                    auditContext.addPropertyToAuditEvent("username", username, auditEvent);
                    //creating tenantId property
                    auditContext.addPropertyToAuditEvent("organization", getTenantId((UsernamePasswordAuthenticationToken) authentication), auditEvent);
                }
            }
        });
    }

    private void auditSuccessAuthentication(final Authentication auth) {
        // Username and tenant come from the token that proceed returned, not from the submitted
        // one.
        auditContext.doInAuditContext("login", new AuditContext.AuditContextCallbackWithEvent() {
            public void execute(AuditEvent auditEvent) {
                if (auth != null && auth instanceof UsernamePasswordAuthenticationToken) {
                    String username = auth.getName();
                    String organiation = getTenantId((UsernamePasswordAuthenticationToken) auth);
                    auditEvent.setUsername(username);
                    auditEvent.setTenantId(organiation);
                    // The attempt properties now duplicate the fields, so they are dropped.
                    // Removal goes through the iterator so the loop keeps walking the same
                    // collection.
                    Iterator<AuditEventProperty> i = auditEvent.getAuditEventProperties().iterator();
                    while (i.hasNext()) {
                        AuditEventProperty auditEventProperty = i.next();
                        if ("username".equals(auditEventProperty.getPropertyType())
                                || "organization".equals(auditEventProperty.getPropertyType())
                                ) {
                            i.remove();
                        }
                    }
                }
            }
        });
    }

    /**
     * The failure string is always added as loginFailure. The flag only decides whether the
     * attempt properties are promoted to fields and removed.
     */
    private void auditAuthenticationFailure(final String failureString, final boolean fillUsernameAndTenantId) {
        auditContext.doInAuditContext("login", new AuditContext.AuditContextCallbackWithEvent() {
            public void execute(AuditEvent auditEvent) {
                auditContext.addPropertyToAuditEvent("loginFailure", failureString, auditEvent);
                if(fillUsernameAndTenantId){
                    Iterator<AuditEventProperty> i = auditEvent.getAuditEventProperties().iterator();
                    while (i.hasNext()) {
                        AuditEventProperty auditEventProperty = i.next();
                        // A property has a single type, so at most one of the two branches calls
                        // remove for each element.
                        if ("username".equals(auditEventProperty.getPropertyType())) {
                            auditEvent.setUsername(auditEventProperty.getValue());
                            i.remove();
                        }
                        if ("organization".equals(auditEventProperty.getPropertyType())) {
                            auditEvent.setTenantId(auditEventProperty.getValue());
                            i.remove();
                        }
                    }
                }
            }
        });
    }

    /**
     * Runs before the failure code is added, and only for the generic AuthenticationException
     * case.
     */
    private void addExceptionToAuditEvent(final Exception e) {
        auditContext.doInAuditContext("login", new AuditContext.AuditContextCallbackWithEvent() {
            public void execute(AuditEvent auditEvent) {
                auditContext.addPropertyToAuditEvent("exception", e, auditEvent);
            }
        });
    }

    /**
     * Creates new login audit event and fills auditEvent's affected user and tenant. Can be used after successful
     * login attempt, typically - auto-login.
     *
     * @param user affected user
     */
    public void beforeMakeUserLoggedIn(final User user) {
        auditContext.doInAuditContext(new AuditContext.AuditContextCallback() {
            public void execute() {
                // Unlike the attempt step, this always asks for a new login event and fills its
                // fields directly. A null user leaves them unset.
                AuditEvent auditEvent = auditContext.createAuditEvent("login");
                if (user != null && auditEvent != null) {
                    auditEvent.setUsername(user.getUsername());
                    auditEvent.setTenantId(user.getTenantId());
                }
            }
        });
    }

}
