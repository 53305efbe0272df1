package com.brirenex.ji.license;

import java.io.IOException;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * License filter for the web services. A SOAP client cannot follow the redirect to the failed
 * page, so a failed license check is answered with a 403 error carrying the license status
 * message.
 */
public class WSJILicenseFilter extends JILicenseFilter {
    @Override
    protected void processLicenseFailed(HttpServletRequest req, HttpServletResponse resp, LicenseCheckStatus status, FilterChain chain) throws IOException, ServletException {
        resp.sendError(HttpServletResponse.SC_FORBIDDEN, status.getMessage());
    }
}
