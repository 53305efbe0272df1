/*
 * Builds an absolute login-page URL from the request's scheme, host, port resolver result and
 * context path, then redirects to it. When forceHttps is on and the request came over plain http,
 * the port mapper supplies an HTTPS port and the URL switches to https. Before the redirect, a
 * configured header is written once per session, and a session attribute of the same name records
 * that it was sent. afterPropertiesSet must run before commence so that both the header name and
 * value are present.
 */
package com.brirenex.ji.security.ui;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.web.authentication.LoginUrlAuthenticationEntryPoint;
import org.springframework.util.Assert;

/**
 * Login redirect that also sends a configured header on the first redirect of a session.
 */
public class SessionAwareAuthenticationProcessingEntryPoint extends LoginUrlAuthenticationEntryPoint{
	
	private static final Log log = LogFactory.getLog(SessionAwareAuthenticationProcessingEntryPoint.class);

	private String setHeaderAttributeName;
	private String setHeaderAttributeValue;

	public SessionAwareAuthenticationProcessingEntryPoint(String loginFormUrl){
		super(loginFormUrl);
	}
	
	@Override
	public void afterPropertiesSet() throws Exception {
		super.afterPropertiesSet();
		// Both are required because commence() uses the name as a header and as a session
		// attribute key.
		Assert.notNull(setHeaderAttributeName, "setHeaderAttributeName not set");
		Assert.notNull(setHeaderAttributeValue, "setHeaderAttributeValue not set");
	}
	
	public void commence(HttpServletRequest request, HttpServletResponse response, AuthenticationException authException) throws IOException, ServletException {
		HttpServletRequest req = request;
		String scheme = request.getScheme();
		String serverName = request.getServerName();
		int serverPort = getPortResolver().getServerPort(request);
		String contextPath = req.getContextPath();
		// Lowercasing makes the scheme check case-insensitive; any scheme other than http or https
		// always keeps its port.
		boolean inHttp = "http".equals(scheme.toLowerCase());
		boolean inHttps = "https".equals(scheme.toLowerCase());
		boolean includePort = true;
		if (inHttp && (serverPort == 80)) {
			includePort = false;
		} else if (inHttps && (serverPort == 443)) {
			includePort = false;
		}
		String redirectUrl = scheme + "://" + serverName
				+ (includePort ? (":" + serverPort) : "") + contextPath + getLoginFormUrl();

		if (isForceHttps() && inHttp) {
			Integer httpsPort = getPortMapper().lookupHttpsPort(new Integer(serverPort));
			if (httpsPort != null) {
				if (httpsPort.intValue() == 443) {
					includePort = false;
				} else {
					includePort = true;
				}
				redirectUrl = "https://" + serverName
						+ (includePort ? (":" + httpsPort) : "") + contextPath
						+ getLoginFormUrl();
			}
		}
		
		HttpServletResponse thisResponse = response;
		if (log.isDebugEnabled()) {
			log.debug("Redirecting to: " + redirectUrl);
		}

		// The session attribute marks that the header was already sent. getSession() creates a
		// session if none exists, so a first request always gets the header.
		if (req.getSession().isNew() ||
			   req.getSession().getAttribute(getSetHeaderAttributeName())==null){

			// The header has to be set before sendRedirect, because headers added after the
			// response is committed are ignored.
			thisResponse.setHeader(getSetHeaderAttributeName(), getSetHeaderAttributeValue());
			// Storing the value stops later redirects in the same session from sending the header
			// again.
			req.getSession().setAttribute(getSetHeaderAttributeName(), getSetHeaderAttributeValue());
			log.debug("Set header: " + getSetHeaderAttributeName()+" to: "+ getSetHeaderAttributeValue());
		}
		// encodeRedirectURL may add the session id when cookies are not in use.
		thisResponse.sendRedirect(thisResponse.encodeRedirectURL(redirectUrl));			
		
	}

	public String getSetHeaderAttributeName() {
		return setHeaderAttributeName;
	}

	public void setSetHeaderAttributeName(String setHeaderAttributeName) {
		this.setHeaderAttributeName = setHeaderAttributeName;
	}

	public String getSetHeaderAttributeValue() {
		return setHeaderAttributeValue;
	}

	public void setSetHeaderAttributeValue(String setHeaderAttributeValue) {
		this.setHeaderAttributeValue = setHeaderAttributeValue;
	}

}
