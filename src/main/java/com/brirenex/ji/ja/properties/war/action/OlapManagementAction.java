/*
 * Spring Web Flow action that asks an injected service to flush the OLAP cache and returns the
 * outcome to the caller as a JSON string placed in request scope under ajaxResponseModel.
 */
package com.brirenex.ji.ja.properties.war.action;

import com.brirenex.jasperserver.api.metadata.olap.service.OlapManagementService;

import org.json.JSONObject;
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

	public Event flushCache(RequestContext context) {
		try {
			getOlapManagementService().flushOlapCache();
			context.getRequestScope().put("ajaxResponseModel", "{\"result\":\"JAM_057_DONE\"}");
		} catch (Exception e) {
			// String.valueOf turns a null exception message into the text null, and
			// JSONObject.quote escapes it, so the body stays valid JSON; the method still returns
			// success, so callers must read the error key to detect failure.
			context.getRequestScope().put("ajaxResponseModel", "{\"error\":"+ JSONObject.quote(String.valueOf(e.getMessage())) + "}");
        }
        return success();
    }

}
