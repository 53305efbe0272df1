/*
 * Puts the URI of the session's adhoc report into the log4j ThreadContext under the RESOURCE_URI
 * key, so log lines on the current thread can be filtered by resource.
 */
package com.brirenex.ji.adhoc.action;

import com.brirenex.jasperserver.api.common.util.diagnostic.FilterBy;
import com.brirenex.jasperserver.api.metadata.common.domain.Resource;
import com.brirenex.ji.license.LicenseUtils;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.ThreadContext;

public class AdhocLoggingUtils {

    static String getDesignerResourceUri(HttpServletRequest req) {
        Resource resource = (Resource) LicenseUtils.getSessionAttribute("adhocReport", req);
        if (resource != null) {
            return resource.getURIString();
        }
        return "";
    }

    static void startLoggingResourceUri(String uri) {
        // A null uri leaves any earlier value in place, while the empty string from
        // getDesignerResourceUri is still stored.
        if (uri != null) {
            ThreadContext.put(FilterBy.RESOURCE_URI.name(), uri);
        }

    }

    static void stopLoggingResourceUri() {
        ThreadContext.put(FilterBy.RESOURCE_URI.name(), "");

    }
}
