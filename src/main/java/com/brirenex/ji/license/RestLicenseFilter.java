/*
 * Overrides the failure hook of JILicenseFilter so a failed license check ends the request here;
 * the chain is never called, and the status message becomes the whole response body.
 */
package com.brirenex.ji.license;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * License filter that answers a failed license check with a plain-text 403 response
 * carrying the license status message.
 */
public class RestLicenseFilter extends JILicenseFilter {
    @Override
    @SuppressWarnings({"StringConcatenationMissingWhitespace"})
    protected void processLicenseFailed(HttpServletRequest req, HttpServletResponse resp, LicenseCheckStatus status, FilterChain chain) throws IOException, ServletException {
        resp.setContentType("text/plain;charset=utf-8");
        resp.setStatus(HttpServletResponse.SC_FORBIDDEN);

        // Content type and status are set before getWriter, so the writer encodes the message as
        // UTF-8.
        PrintWriter out = resp.getWriter();
        try {
            out.print(status.getMessage());
        } finally {
            out.close();
        }
    }
}
