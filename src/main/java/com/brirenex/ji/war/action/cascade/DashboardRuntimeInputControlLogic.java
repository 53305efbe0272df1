/*
 * Resolves dashboard state for the viewer. The URI must match /dashboard/viewer/<key>; the key is
 * stored as the request attribute clientKey, and the DashboardState is read directly from the
 * session attribute dashboardState of the current thread's request. It differs from the designer
 * variant only in the pattern and in reading the state directly rather than through an engine.
 */
package com.brirenex.ji.war.action.cascade;

import com.brirenex.jasperserver.api.JSException;
import com.brirenex.ji.adhoc.DashboardState;
import com.brirenex.jasperserver.war.common.SessionAttributeManager;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;

import org.springframework.stereotype.Service;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

@Service
public class DashboardRuntimeInputControlLogic extends BaseDashboardInputControlLogic {

    /**
     * pattern if request URI is in dashboard viewer
     */
    public static final String CLIENT_KEY_PATTERN = "^/dashboard/viewer/([^/]+)$";


    @Override
    protected DashboardState initDashboardState(String uri) {
        // Matches a single path segment after viewer/; e.g. "/dashboard/viewer/k2" yields "k2",
        // while "/dashboard/viewer/k2/x" fails and throws below.
        Pattern pattern = Pattern.compile(CLIENT_KEY_PATTERN);
        Matcher matcher = pattern.matcher(uri);
        if (matcher.find()) {
            String clientKey = matcher.group(1);
            ServletRequestAttributes attr = (ServletRequestAttributes) RequestContextHolder.currentRequestAttributes();
            HttpServletRequest request = attr.getRequest();
            // Puts the key on the current request, so later reads of clientKey in this request see
            // it.
            request.setAttribute("clientKey", clientKey);
            return getDashboardStateFromSession(request);
        }
        throw new JSException("Could not found clientKey in URI");
    }

    @Override
    protected DashboardState getDashboardState() {
        // Unlike initDashboardState, this sets no clientKey on the request.
        ServletRequestAttributes attr = (ServletRequestAttributes) RequestContextHolder.currentRequestAttributes();
        HttpServletRequest request = attr.getRequest();
        return getDashboardStateFromSession(request);
    }

    private DashboardState getDashboardStateFromSession(HttpServletRequest request) {
        DashboardState state = (DashboardState) SessionAttributeManager.getInstance().
                getSessionAttribute("dashboardState", request);
        // A missing session state throws JSException, so callers never receive null.
        if (state != null) {
            return state;
        }
        throw new JSException("Could not found dashboard state in the session");
    }
}
