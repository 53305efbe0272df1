package com.brirenex.ji.ja.properties.war.action;

import com.brirenex.jasperserver.api.metadata.olap.service.OlapManagementService;

import org.springframework.webflow.action.MultiAction;
import org.springframework.webflow.execution.Event;
import org.springframework.webflow.execution.RequestContext;

public class OlapManagementAction extends MultiAction {

	private OlapManagementService olapManagementService;
	
    public OlapManagementService getOlapManagementService() {
        return olapManagementService;
    }

    public void setOlapManagementService(OlapManagementService olapManagementService) {
        this.olapManagementService = olapManagementService;
    }

	/**
	 * Flushes the OLAP cache and always returns success; the outcome goes to the request-scope
	 * ajaxResponseModel as JSON, either a result code or the exception message.
	 */
	public Event flushCache(RequestContext context) {
		try {
			getOlapManagementService().flushOlapCache();
			context.getRequestScope().put("ajaxResponseModel", "{\"result\":\"JAM_057_DONE\"}");
		} catch (Exception e) {
			context.getRequestScope().put("ajaxResponseModel", "{\"error\":\""+ jsonEscape(e.getMessage()) + "\"}");
        }
        return success();
    }

    private static String jsonEscape(String s) {
        if (s == null) {
            return "null";
        }
        StringBuilder sb = new StringBuilder(s.length());
        for (char c : s.toCharArray()) {
            switch (c) {
                case '"': sb.append("\\\""); break;
                case '\\': sb.append("\\\\"); break;
                case '\n': sb.append("\\n"); break;
                case '\r': sb.append("\\r"); break;
                case '\t': sb.append("\\t"); break;
                default:
                    if (c < 0x20) {
                        sb.append(String.format("\\u%04x", (int) c));
                    } else {
                        sb.append(c);
                    }
            }
        }
        return sb.toString();
    }

}
