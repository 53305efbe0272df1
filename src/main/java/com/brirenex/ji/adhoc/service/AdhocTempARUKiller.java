/*
 * Deletes the temporary repository resources a session recorded once the HTTP session ends, then
 * invalidates its dashboard state. The engine is fetched from the Spring web application context
 * of the ending session's servlet context. Session attributes hold names or URIs as a single
 * value, a Map, or a Guava Cache, and each is turned into a list or iterator before deleting.
 * Dashboards, the data view and its report unit are named relative to the engine's temp folder,
 * while report units and domain topics are stored as absolute URIs.
 */
package com.brirenex.ji.adhoc.service;

import com.google.common.cache.Cache;
import com.brirenex.jasperserver.api.common.domain.ExecutionContext;
import com.brirenex.jasperserver.api.common.domain.impl.ExecutionContextImpl;
import com.brirenex.jasperserver.api.metadata.common.domain.Resource;
import com.brirenex.jasperserver.war.common.SessionAttributeManager;
import com.brirenex.jasperserver.api.metadata.common.service.RepositoryService;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionEvent;
import javax.servlet.http.HttpSessionListener;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.web.context.support.WebApplicationContextUtils;

public class AdhocTempARUKiller implements HttpSessionListener {

	protected static final Log log = LogFactory.getLog(AdhocTempARUKiller.class);

	/**
	 * Nothing is recorded when a session starts; cleanup works only from attributes present at
	 * destruction.
	 */
	public void sessionCreated(HttpSessionEvent event) {
	}

	public void sessionDestroyed(HttpSessionEvent event) {
		HttpSession session = event.getSession();
		try {
			ApplicationContext ac = WebApplicationContextUtils.getWebApplicationContext(session.getServletContext());
			AdhocEngineServiceImpl engine = (AdhocEngineServiceImpl) ac.getBean("adhocEngineService");
			// All steps share one try, so an exception in an earlier step skips the later ones; it
			// is only logged as a warning.
			removeTemporaryDashboard(session, engine);
			removeTemporaryADV(session, engine);
			removeTemporaryARU(session, engine);
			cleanDashboardStates(session);
		} catch (Exception e) {
			log.warn("error killing temp obj ", e);
		}
	}

	/**
	 * Each stored name is joined to the temp folder; null entries are skipped, and a resource is
	 * deleted only if it still exists.
	 */
	public static void removeTemporaryDashboard(HttpSession session, AdhocEngineServiceImpl engine) {
		String tempFolder = engine.getTempFolderName();
		List<String> tempDashboardNames = getManagedAttributeValues(session, "tempDashboardName");
		for (String tempDashboardName : tempDashboardNames) {
			ExecutionContext exContext = ExecutionContextImpl.getRuntimeExecutionContext();
			if (tempDashboardName != null) {
				String tempAdvUri = tempFolder + "/" + tempDashboardName;

				if (engine.getRepositoryService().resourceExists(exContext, tempAdvUri))
					engine.getRepositoryService().deleteResource(exContext, tempAdvUri);
			}
		}
	}

	public static void cleanDashboardStates(HttpSession session) {
		SessionAttributeManager.getInstance().invalidateAttribute("dashboardState", session);
	}

	/**
	 * Reads the plain attributes, not the managed variants, and deletes the report unit before the
	 * data view.
	 */
	public static void removeTemporaryADV(HttpSession session, AdhocEngineServiceImpl engine) {
		String tempFolder = engine.getTempFolderName();
		String tempADVName = (String) session.getAttribute("tempAdhocDataViewName");
		String tempReportUnitName = (String) session.getAttribute("tempReportUnitName");
		ExecutionContext exContext = ExecutionContextImpl.getRuntimeExecutionContext();
		if (tempReportUnitName != null) {
			String tempReportUri = tempFolder + "/" + tempReportUnitName;
			
			if (engine.getRepositoryService().resourceExists(exContext, tempReportUri))
				engine.getRepositoryService().deleteResource(exContext, tempReportUri);
		}
		if (tempADVName != null) {
			String tempAdvUri = tempFolder + "/" + tempADVName;
			
			if (engine.getRepositoryService().resourceExists(exContext, tempAdvUri))
				engine.getRepositoryService().deleteResource(exContext, tempAdvUri);
		}
	}

	public static void removeTemporaryARU(HttpSession session, AdhocEngineServiceImpl engine) {
		Iterator<String> tempARUIterator = null;
		// Report unit URIs live under the managed-attribute key and are deleted through the
		// unsecured repository with a null context.
		Object tempARUValue = session.getAttribute("tempAruAbsoluteName_managedAttribute");
		if (tempARUValue != null) {
			if (tempARUValue instanceof Map) {
				tempARUIterator = ((Map<Long, String>) tempARUValue).values().iterator();
			} else if (tempARUValue instanceof Cache) {
				Cache cache = (Cache<Long, String>) tempARUValue;
				Collection tempARUIList = cache.asMap().values();
				tempARUIterator = tempARUIList.iterator();
			} else {
				List tempNamesList = new ArrayList<String>();
				tempNamesList.add(tempARUValue);
				tempARUIterator = tempNamesList.iterator();
			}
			// Each URI has its own try, so one failed deletion does not stop the rest.
			while (tempARUIterator.hasNext()) {
				try {
					String tempURI = tempARUIterator.next();
					if (tempURI != null) {
						RepositoryService repo = engine.getUnsecureRepositoryService();
						Resource res = repo.getResource(null, tempURI);
						if (res != null)
							repo.deleteResource(null, tempURI);
					}
				} catch (Exception ex) {
					log.warn("error killing temp aru ", ex);
				}
			}
		}

		// Domain topic URIs are handled as a Map or as a single value only.
		Object tempDomainTopicValue = session.getAttribute("tempDomainTopicUnitAbsoluteName");
		if (tempDomainTopicValue != null) {
			Iterator<String> tempDomainTopicNamesIt = null;
			if (tempDomainTopicValue instanceof Map) {
				tempDomainTopicNamesIt = ((Map<Long, String>) tempDomainTopicValue).values().iterator();
			} else {
				List tempNamesList = new ArrayList<String>();
				tempNamesList.add(tempDomainTopicValue);
				tempDomainTopicNamesIt = tempNamesList.iterator();
			}

			while (tempDomainTopicNamesIt.hasNext()) {
				try {
					String tempURI = tempDomainTopicNamesIt.next();
					if (tempURI != null) {
						RepositoryService repo = engine.getUnsecureRepositoryService();
						Resource res = repo.getResource(null, tempURI);
						if (res != null)
							repo.deleteResource(null, tempURI);
					}
				} catch (Exception ex) {
					log.warn("error killing temp domain topic ", ex);
				}
			}
		}

	}

	/**
	 * Managed attributes are stored under the given name plus the "_managedAttribute" suffix.
	 */
	private static Object getManagedAttribute(HttpSession session, String name) {
		return session.getAttribute(name + "_managedAttribute");
	}

	/**
	 * Map {1:"a", 2:"b"} gives ["a","b"]; a Cache gives its values; a single value "x" gives
	 * ["x"]; and an absent attribute gives an empty list.
	 */
	private static List getManagedAttributeValues(HttpSession session, String name) {
		List values = new ArrayList();
		Object value = getManagedAttribute(session, name);
		if (value != null) {
			if (value instanceof Map) {
				values.addAll(((Map<Long, String>) value).values());
			} else if (value instanceof Cache) {
				Cache cache = (Cache<Long, String>) value;
				Collection<Object> cacheValues = cache.asMap().values();
				for (Object cacheValue : cacheValues) {
					values.add(cacheValue);
				}
			} else {
				values.add(value);
			}
		}

		return values;
	}
}
