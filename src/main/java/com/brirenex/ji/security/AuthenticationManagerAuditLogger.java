/*
 * Records login audit events around an authentication call. `authenticate` is an around-style
 * advice that takes a `ProceedingJoinPoint`. Before proceeding, it opens or reuses a LOGIN audit
 * event and stores the submitted username and organization as plain properties. On success, those
 * values move into the event's username and tenant fields and the properties are dropped. On
 * failure, a loginFailure code is added, and for account-state failures the properties are moved
 * into the fields. All methods share the injected `auditContext`, which must be set before any of
 * them run.
 */
package com.brirenex.ji.security;

import com.brirenex.jasperserver.api.logging.audit.context.AuditContext;
import com.brirenex.jasperserver.api.logging.audit.domain.AuditEvent;
import com.brirenex.jasperserver.api.logging.audit.domain.AuditEventProperty;
import com.brirenex.jasperserver.api.logging.audit.domain.AuditEventType;
import com.brirenex.jasperserver.api.metadata.user.domain.TenantQualified;
import com.brirenex.jasperserver.api.metadata.user.domain.User;

import java.util.Iterator;

import org.aspectj.lang.ProceedingJoinPoint;
import org.springframework.security.authentication.AccountExpiredException;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.security.authentication.CredentialsExpiredException;
import org.springframework.security.authentication.DisabledException;
import org.springframework.security.authentication.LockedException;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.core.userdetails.UsernameNotFoundException;

public class AuthenticationManagerAuditLogger {

	private AuditContext auditContext;

	/**
	 * Every other method dereferences `auditContext` without a null check, so this setter must be
	 * called before any auditing happens.
	 */
	public void setAuditContext(AuditContext auditContext) {
		this.auditContext = auditContext;
	}

	public Object authenticate(ProceedingJoinPoint call, final Authentication authentication)
			throws Throwable {
		// The attempt is recorded before `proceed()` so that a LOGIN event already holds username
		// and organization when the success or failure callbacks run. Each catch rethrows the same
		// exception, so auditing never changes the caller's outcome. Throwables that are not an
		// `AuthenticationException` skip failure auditing.
		try {
			auditAuthenticationAttempt(authentication);
			Authentication auth = (Authentication) call.proceed();
			auditSuccessAuthentication(auth);
			return auth;
        } catch (UsernameNotFoundException e) {
            // For unknown users and bad credentials, the submitted username and organization stay
            // as properties and are not copied into the event fields.
            auditAuthenticationFailure("USER_NOT_FOUND", false);
            throw e;
		} catch (BadCredentialsException e) {
			auditAuthenticationFailure("BAD_CREDENTIALS", false);
			throw e;
		} catch (LockedException e) {
			// Account-state failures pass true, so the username and organization properties are
			// moved into the event's own fields.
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
			addExceptionToAuditEvent(e);
			auditAuthenticationFailure("AUTH_FAILURE", false);
			throw e;
		}
	}

	/**
	 * The tenant comes from the details first and falls back to the principal only when that value
	 * is null or blank. For example, details returning "  " trims to empty, so the principal is
	 * consulted; if the principal is not `TenantQualified`, "  " is returned unchanged. If neither
	 * object is `TenantQualified`, "" is returned.
	 */
	private String getTenantId(UsernamePasswordAuthenticationToken authentication) {
		String tId = "";
		Object details = authentication.getDetails();
		if (details instanceof TenantQualified) {
			tId = ((TenantQualified) details).getTenantId();
		}
		if (tId == null || tId.trim().length() == 0) {
			Object principal = authentication.getPrincipal();
			if (principal != null && principal instanceof TenantQualified) {
				tId = ((TenantQualified) principal).getTenantId();
			}
		}
		return tId;
	}

	private void auditAuthenticationAttempt(final Authentication authentication) {
		auditContext.doInAuditContext(new AuditContext.AuditContextCallback() {
			public void execute() {
				// Tokens other than `UsernamePasswordAuthenticationToken` produce no attempt
				// record here.
				if (authentication != null
						&& authentication instanceof UsernamePasswordAuthenticationToken) {
					AuditEvent auditEvent = auditContext.getOpenedAuditEvent(AuditEventType.LOGIN
							.toString());
					// An already opened LOGIN event is reused, but its properties are cleared so
					// values from an earlier attempt, such as a previous loginFailure, do not
					// carry over.
					if (auditEvent == null) {
						auditEvent = auditContext.createAuditEvent(AuditEventType.LOGIN.toString());
					} else {
						auditEvent.getAuditEventProperties().clear();
					}

                    if(auditEvent!= null){
                        // The fields are reset so that, until the outcome is known, this attempt
                        // is described only by the properties added below.
                        auditEvent.setUsername(null);
                        auditEvent.setTenantId(null);
                    }

					String username = authentication.getName();
					auditContext.addPropertyToAuditEvent("username", username, auditEvent);
					auditContext
							.addPropertyToAuditEvent("organization",
                                    getTenantId(((UsernamePasswordAuthenticationToken) authentication)),
                                    auditEvent);
				}
			}
		});
	}

	private void auditSuccessAuthentication(final Authentication auth) {
		auditContext.doInAuditContext(AuditEventType.LOGIN.toString(),
				new AuditContext.AuditContextCallbackWithEvent() {
					public void execute(AuditEvent auditEvent) {
						// The fields are taken from the authentication returned by the manager,
						// not the submitted token, so the stored name reflects the authenticated
						// result.
						if (auth != null && auth instanceof UsernamePasswordAuthenticationToken) {
							String username = auth.getName();
							String organization = getTenantId((UsernamePasswordAuthenticationToken) auth);

                            auditEvent.setUsername(username);
                            auditEvent.setTenantId(organization);
				
                            // `Iterator.remove` is used because removing through the collection
                            // itself while looping over it would break the iteration.
                            for(Iterator<AuditEventProperty> i=auditEvent.getAuditEventProperties().iterator(); i.hasNext();) {
                                AuditEventProperty auditEventProperty = i.next();
                                if("username".equals(auditEventProperty.getPropertyType()) ||
                                        "organization".equals(auditEventProperty.getPropertyType())) {
                                    i.remove();
                                }
                            }

                        }
					}
				});
	}

	private void auditAuthenticationFailure(final String failureString, final boolean fillUsernameAndTenantId) {
		auditContext.doInAuditContext(AuditEventType.LOGIN.toString(),
				new AuditContext.AuditContextCallbackWithEvent() {
					public void execute(AuditEvent auditEvent) {
						// Each failure path adds this property, whatever the value of
						// `fillUsernameAndTenantId`.
						auditContext.addPropertyToAuditEvent("loginFailure", failureString, auditEvent);

                        if(fillUsernameAndTenantId) {
                            for(Iterator<AuditEventProperty> i=auditEvent.getAuditEventProperties().iterator(); i.hasNext();) {
                                AuditEventProperty auditEventProperty = i.next();
                                // A property's type is a single string, so at most one of these
                                // two branches removes a given element, and `i.remove()` is never
                                // called twice for the same element.
                                if("username".equals(auditEventProperty.getPropertyType())) {
                                    auditEvent.setUsername(auditEventProperty.getValue());
                                    i.remove();
                                }
                                if("organization".equals(auditEventProperty.getPropertyType())) {
                                    auditEvent.setTenantId(auditEventProperty.getValue());
                                    i.remove();
                                }
                            }
                        }

					}
				});
	}

	private void addExceptionToAuditEvent(final Exception e) {
		auditContext.doInAuditContext(AuditEventType.LOGIN.toString(),
				new AuditContext.AuditContextCallbackWithEvent() {
					public void execute(AuditEvent auditEvent) {
						// The exception object itself is stored as the property value, not its
						// message.
						auditContext.addPropertyToAuditEvent("exception", e, auditEvent);
					}
				});
	}

	public void beforeMakeUserLoggedIn(final User user) {
		// Unlike `auditAuthenticationAttempt`, this always creates a new LOGIN event and fills its
		// fields directly from the `User`. A null user leaves the event without username or
		// tenant.
		auditContext.doInAuditContext(new AuditContext.AuditContextCallback() {
			public void execute() {
				AuditEvent auditEvent = auditContext.createAuditEvent(AuditEventType.LOGIN
						.toString());
				if (user != null && auditEvent != null) {
					auditEvent.setUsername(user.getUsername());
					auditEvent.setTenantId(user.getTenantId());
				}
			}
		});
	}

}
