/*
 * Builds a redirect to an ETL login path on the same scheme, host and port as the request, passing
 * the user's name as a URL-encoded query value encrypted with the Talend pass-phrase class. The
 * servlet init parameter etlUrl can replace the default path during init.
 */
package com.brirenex.ji.war.etl;

import com.brirenex.jasperserver.api.metadata.user.domain.User;

import java.io.IOException;
import java.net.URLEncoder;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.talend.administrator.cryptography.CryptographyPassPhrase;

/**
 * Redirects simple user to etl
 */
public class ETLServlet extends HttpServlet {
    private static Log log = LogFactory.getLog(ETLServlet.class);

    /**
     * The default ends with the loginEncrypted query parameter, so the encrypted name appended in
     * service becomes its value.
     */
    private String etlUrl = "/org.talend.administrator/login/actionLogin.do?method=submit&loginEncrypted=";
    public void init(ServletConfig config) throws ServletException {
        super.init(config);
        setEtlUrl(config.getInitParameter("etlUrl"));
        log.debug("Init etlURL: " + etlUrl);
    }

    public void service(HttpServletRequest request,
                        HttpServletResponse response) throws ServletException, IOException {
        String scheme = request.getScheme();
        String serverName = request.getServerName();
        int    serverPort = request.getServerPort();
        // The port is always written out, so a plain http request on port 80 yields a URL with :80
        // after the host.
        String redirectUrl = scheme + "://" + serverName + ":" + serverPort + getEtlUrl();

        redirectUrl += URLEncoder.encode(getEncryptedUsername(),"UTF-8");

        // the encrypted login token is left out of the log
        if(log.isDebugEnabled()) log.debug("Redirecting to: "+scheme + "://" + serverName + ":" + serverPort + getEtlUrl());
        // encodeRedirectURL lets the container add a session identifier when it needs to.
        response.sendRedirect ( response.encodeRedirectURL ( redirectUrl ) );
    }


    protected String getUsername(){
        Authentication auth = null;
        // No authentication in the security context yields null rather than an exception.
        if((auth = SecurityContextHolder.getContext().getAuthentication()) == null) return null;
        User user = (User) auth.getPrincipal();
        String username =  user.getUsername();
        log.debug("userName = <"+username+">");
        return username;

    }

    protected String getEncryptedUsername(){
        String username = getUsername();

        CryptographyPassPhrase cp = new CryptographyPassPhrase();
        String encrypted = cp.encrypt(username);
        log.debug("Username encrypted");
        return encrypted;

    }


    public String getEtlUrl() {
        return etlUrl;
    }

    public void setEtlUrl(String etlUrl) {
        if(etlUrl == null) return;
        log.debug("Setting Etl URL = " + etlUrl);
        // For example, etl/login is stored as /etl/login, so it joins the port in service with a
        // separating slash.
        if(!etlUrl.startsWith("/")) etlUrl = "/" + etlUrl;
        this.etlUrl = etlUrl;
    }

}
