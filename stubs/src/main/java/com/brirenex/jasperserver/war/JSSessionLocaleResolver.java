/*
 * Stand-in for com.brirenex.jasperserver.war.JSSessionLocaleResolver,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 * The locale kept in the session, else the request's (Spring's SessionLocaleResolver).
 */
package com.brirenex.jasperserver.war;

import org.springframework.web.servlet.i18n.SessionLocaleResolver;

public class JSSessionLocaleResolver extends SessionLocaleResolver {
}
