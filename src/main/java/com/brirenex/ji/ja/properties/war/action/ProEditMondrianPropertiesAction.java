/*
 * Saves Mondrian settings through a properties management service and copies each stored property
 * whose key begins with "mondrian" into the Mondrian properties singleton. init fills in the
 * service from the global profiling state when none was injected, initializing that state first if
 * needed; saveSingleProperty relies on the service being set.
 */
package com.brirenex.ji.ja.properties.war.action;

import com.brirenex.jasperserver.war.action.EditMondrianPropertiesAction;
import com.brirenex.ji.util.profiling.api.GlobalProfilingState;
import com.brirenex.jasperserver.api.common.properties.PropertiesManagementService;

import java.util.Iterator;
import java.util.Map;

import mondrian.olap.MondrianProperties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.webflow.execution.RequestContext;

public class ProEditMondrianPropertiesAction extends EditMondrianPropertiesAction {

	private static final Log log = LogFactory.getLog(ProEditMondrianPropertiesAction.class);

	private PropertiesManagementService propService;
	GlobalProfilingState globalProfilingState;

	public void init (RequestContext context) {
		// The state is initialized before it is asked for its properties service below.
		if (!getGlobalProfilingState().isInitialized()) {
			getGlobalProfilingState().initialize();
		}   
		// An injected service takes precedence; the profiling state's service is only a fallback.
		if (propService == null) {
			propService = getGlobalProfilingState().getPropertiesService();
		}

	}

	protected void saveSingleProperty(String key, String value) {
		// Removing before setting replaces any earlier value. After saving, every
		// mondrian-prefixed entry is pushed to Mondrian again, not just this key.
		propService.remove(key);
		propService.setProperty(key, value);
		propService.saveProperties();
		setMondrianProperties(propService);
	}

	public static void setMondrianProperties(PropertiesManagementService propService) {
		Object key, value;
		final int size = propService.size();
		final Iterator it = propService.entrySet().iterator();

		// Loops size() times over the entry iterator, so the count and the entry set must agree. A
		// key such as mondrian.rolap.star with a non-null value is copied; a key without that
		// prefix, or a null value, is skipped.
		for (int i=0; i < size; i++) {
			Map.Entry entry = (Map.Entry)it.next();
			key = entry.getKey();
			value = entry.getValue();
			if (key != null && key.toString().startsWith("mondrian")&& value != null) {
				log.debug("setting property: " + key + " - " + value ) ;
				MondrianProperties.instance().setProperty((String)key, (String)value);
			}
		}
	}


	public PropertiesManagementService getPropertiesService() {
		return propService;
	}

	public void setPropertiesService(PropertiesManagementService propService) {
		this.propService = propService;
	}

	public void setGlobalProfilingState(GlobalProfilingState globalProfilingState) {
		this.globalProfilingState = globalProfilingState;
	}

	public GlobalProfilingState getGlobalProfilingState() {
		return globalProfilingState;
	}
	
	
	
}
