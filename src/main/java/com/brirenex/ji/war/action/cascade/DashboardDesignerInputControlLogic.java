/*
 * Resolves dashboard state for the designer. The URI must match /dashboard/designer/<key>; the key
 * is stored as the request attribute clientKey, and the state is taken from the InteractiveEngine
 * held in the session under dashboardEngine. Both lookups use the request bound to the current
 * thread, so calls made outside a request fail in RequestContextHolder.
 */
package com.brirenex.ji.war.action.cascade;

import com.brirenex.jasperserver.api.JSException;
import com.brirenex.ji.adhoc.DashboardState;
import com.brirenex.ji.adhoc.presenter.InteractiveEngine;
import com.brirenex.jasperserver.war.common.SessionAttributeManager;

import java.io.Serializable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;

import org.springframework.stereotype.Service;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

@Service
public class DashboardDesignerInputControlLogic extends BaseDashboardInputControlLogic implements Serializable {

    /**
     * pattern if request URI is in dashboard editor
     */
    public static final String CLIENT_KEY_PATTERN = "^/dashboard/designer/([^/]+)$";


    @Override
    protected DashboardState initDashboardState(String uri) {
        // The group captures the single path segment after designer/; e.g.
        // "/dashboard/designer/k1" gives "k1", while a trailing slash or an extra segment does not
        // match.
        Pattern pattern = Pattern.compile(CLIENT_KEY_PATTERN);
        Matcher matcher = pattern.matcher(uri);
        if (matcher.find()) {
            String clientKey = matcher.group(1);
            ServletRequestAttributes attr = (ServletRequestAttributes) RequestContextHolder.currentRequestAttributes();
            HttpServletRequest request = attr.getRequest();
            // Puts the key on the current request, so later reads of clientKey in this request see
            // it.
            request.setAttribute("clientKey", clientKey);
            return getStateFromSession(request);
        }
        throw new JSException("Could not found clientKey in URI");
    }

    @Override
    protected DashboardState getDashboardState() {
        // Unlike initDashboardState, this sets no clientKey on the request.
        ServletRequestAttributes attr = (ServletRequestAttributes) RequestContextHolder.currentRequestAttributes();
        HttpServletRequest request = attr.getRequest();
        return getStateFromSession(request);
    }


    private DashboardState getStateFromSession(HttpServletRequest request) {
        InteractiveEngine iEngine = (InteractiveEngine) SessionAttributeManager.getInstance()
                .getSessionAttribute("dashboardEngine", request);
        if (iEngine != null) {
            // The engine's state is cast to DashboardState; a missing engine raises JSException,
            // so null is never returned.
            return (DashboardState) iEngine.getState();
        }
        throw new JSException("Could not found interactive engine in the session");
    }
}
