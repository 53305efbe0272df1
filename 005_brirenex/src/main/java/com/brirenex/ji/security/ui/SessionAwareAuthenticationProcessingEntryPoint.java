package com.brirenex.ji.security.ui;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.security.AuthenticationException;
import org.springframework.security.ui.webapp.AuthenticationProcessingFilterEntryPoint;
import org.springframework.util.Assert;

/**
 * This is *almost* just like the super-class in
 * org.springframework.security.ui.webapp, except it is session-aware, HOWEVER
 * it is not threadsafe because the session is not synchronized.
 *
 * AuthenticationEntryPoint implementation that redirects to a standard login
 * form and, once per session, sets a configured response header.
 *
 */
public class SessionAwareAuthenticationProcessingEntryPoint extends
    AuthenticationProcessingFilterEntryPoint {

  private static final Log log =
      LogFactory.getLog(SessionAwareAuthenticationProcessingEntryPoint.class);

  private String setHeaderAttributeName;

  private String setHeaderAttributeValue;

  /**
   * Fails startup if either header setting is missing. The parent's own checks run first.
   */
  public void afterPropertiesSet() throws Exception {
    super.afterPropertiesSet(); // now parent class checks stuff
    Assert.notNull(setHeaderAttributeName, "setHeaderAttributeName not set");
    Assert.notNull(setHeaderAttributeValue, "setHeaderAttributeValue not set");
  }

  /**
   * Redirects to the login form URL, switching to HTTPS when forced, and sets
   * the configured header if the session does not carry it yet.
   *
   * @param request
   *          the request
   * @param response
   *          the response
   */
  public void commence(ServletRequest request, ServletResponse response,
      AuthenticationException authException) throws IOException,
      ServletException {

    HttpServletRequest req = (HttpServletRequest) request;
    String scheme = request.getScheme();
    String serverName = request.getServerName();
    int serverPort = getPortResolver().getServerPort(request);
    String contextPath = req.getContextPath();

    // The scheme is compared in lower case, so "HTTP" also counts as plain HTTP.
    boolean inHttp = "http".equals(scheme.toLowerCase());
    boolean inHttps = "https".equals(scheme.toLowerCase());

    boolean includePort = true;

    if (inHttp && (serverPort == 80)) {
      includePort = false;
    } else if (inHttps && (serverPort == 443)) {
      includePort = false;
    }
    String redirectUrl = scheme
        + "://"
        + serverName
        + (includePort ? (":" + serverPort) : "")
        + contextPath
        + getLoginFormUrl();

    // Only a plain-HTTP request is switched to HTTPS. If the port mapper has no HTTPS port for
    // this one, the HTTP URL built above is kept.
    if (isForceHttps() && inHttp) {
      Integer httpsPort =
          getPortMapper().lookupHttpsPort(new Integer(serverPort));

      if (httpsPort != null) {
        // An HTTPS port of 443 is left out of the URL. Any other port, such as 8443, is written as
        // ":8443".
        if (httpsPort.intValue() == 443) {
          includePort = false;
        } else {
          includePort = true;
        }

        redirectUrl =
            "https://" + serverName + (includePort ? (":" + httpsPort) : "")
                + contextPath + getLoginFormUrl();
      }
    }

    HttpServletResponse thisResponse = (HttpServletResponse) response;

    if (log.isDebugEnabled()) {
      log.debug("Redirecting to: " + redirectUrl);
    }

    // getSession() creates a session if there is none. The header is sent only on a new session or
    // one without the attribute. Storing the value keeps later redirects in the same session from
    // sending it again.
    if (req.getSession().isNew()
        || req.getSession().getAttribute(getSetHeaderAttributeName()) == null) {
      thisResponse.setHeader(getSetHeaderAttributeName(),
          getSetHeaderAttributeValue());
      req.getSession().setAttribute(getSetHeaderAttributeName(),
          getSetHeaderAttributeValue());
      log.debug("Set header: " + getSetHeaderAttributeName() + " to: "
          + getSetHeaderAttributeValue());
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
