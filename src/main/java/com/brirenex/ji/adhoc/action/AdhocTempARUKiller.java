/*
 * On session destruction, looks up the adhoc engine bean and deletes the repository resources
 * whose names or URIs the session stored in attributes. Plain names are joined to the engine's
 * temp folder and deleted through the regular repository service with the runtime execution
 * context. Absolute URIs go to findDeleteTempResource, which turns each attribute (a Map, a Guava
 * Cache or a single value) into an iterator and deletes each existing resource through the
 * unsecure repository. Dashboards are removed first, then data views, then reports, and an
 * exception escaping any step skips the steps after it.
 */
package com.brirenex.ji.adhoc.action;

import com.google.common.cache.Cache;
import com.brirenex.jasperserver.api.common.domain.ExecutionContext;
import com.brirenex.jasperserver.api.common.domain.impl.ExecutionContextImpl;
import com.brirenex.jasperserver.api.metadata.common.domain.Resource;
import com.brirenex.jasperserver.api.metadata.common.service.RepositoryService;
import com.brirenex.ji.adhoc.service.AdhocEngineServiceImpl;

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

/**
 * This introduces a Listener for HttpSessionListener.
 * It also adds methods on closing any HttpSession,
 * to kill any temporary ReportUnit and adhocDataView that were used by the 
 * session.
 */
public class AdhocTempARUKiller implements HttpSessionListener
{
	/**
	 * Static so the static cleanup helpers can log per-resource failures too.
	 */
	protected static final Log log = LogFactory.getLog(AdhocTempARUKiller.class);
	
	/**
	 * Session is created.
	 */
	public void sessionCreated(HttpSessionEvent event) {
		// Does nothing
	}

	/**
	 * Session is destroyed.
	 */
	public void sessionDestroyed(HttpSessionEvent event) {
		HttpSession session = event.getSession();
		try {
			// Spring returns null when no web application context is registered, and the resulting
			// NullPointerException is caught and logged below.
			ApplicationContext ac = WebApplicationContextUtils.getWebApplicationContext(session.getServletContext());
			// The bean must be an AdhocEngineServiceImpl; any other type throws
			// ClassCastException, which the catch logs, and nothing is deleted.
			AdhocEngineServiceImpl engine = (AdhocEngineServiceImpl)ac.getBean("adhocEngineService");
			//remove temporary Dashboards
			removeTemporaryDashboard(session, engine);
			
			// remove temporary ADV
			removeTemporaryADV(session, engine);
			
			// remove temporary reports
			removeTemporaryARU(session, engine);
		} catch (Exception e)
		{
			// This is not expected
			log.warn("Error killing temp objects",e);
		}
	}
	
	/**
	 * Given a session, removes all temporary Dashboards in it
	 * @param session
	 * @param engine
	 */
	public static void removeTemporaryDashboard(HttpSession session, AdhocEngineServiceImpl engine) {
		String tempFolder = engine.getTempFolderName();
		// The managed attribute may hold a Map, a Cache or a single name; for example, a Map
		// {1→"d1", 2→"d2"} yields ["d1", "d2"].
		List<String> tempDashboardNames = getManagedAttributeValues(session, "tempDashboardName");
		
		for(String tempDashboardName : tempDashboardNames){
			ExecutionContext exContext = ExecutionContextImpl.getRuntimeExecutionContext();
			if( tempDashboardName == null )
				continue;
			// With temp folder "/temp" and name "dash1" this gives "/temp/dash1"; the existence
			// check means only resources that are present get deleted.
			String tempAdvUri = tempFolder +"/"+ tempDashboardName;
			if( engine.getRepositoryService().resourceExists(exContext,tempAdvUri) )
				engine.getRepositoryService().deleteResource(exContext,tempAdvUri);
		}
		
		// Names stored under the "Absolute" key are full URIs. They go through
		// findDeleteTempResource, which uses the unsecure repository with a null context. This
		// reads the managed attribute "tempDashboardNameAbsolute_managedAttribute".
		tempDashboardNames = getManagedAttributeValues(session, "tempDashboardName".concat("Absolute"));
		// Copied into an Object list because findDeleteTempResource expands each entry by its
		// runtime type.
		List<Object> attributes = new ArrayList<Object>();
		
		for(String tempDashboardName : tempDashboardNames) {
			attributes.add(tempDashboardName);
		}
		
		findDeleteTempResource(engine, attributes);
	}
	
	/**
	 * Given a session, removes all temporary ADVs in it
	 * @param session
	 * @param engine
	 */
	public static void removeTemporaryADV(HttpSession session, AdhocEngineServiceImpl engine) {
		String tempFolder = engine.getTempFolderName();

		ExecutionContext exContext = ExecutionContextImpl.getRuntimeExecutionContext();
		List<Object> attributes = new ArrayList<Object>();
		// Absolute attributes are read directly, not through the managed key, and may be null;
		// findDeleteTempResource skips null entries.
		String tempValue = (String) session.getAttribute("tempReportUnitName".concat("Absolute"));
		attributes.add(tempValue);
		tempValue =  (String) session.getAttribute("tempAdhocDataViewName".concat("Absolute"));
		attributes.add(tempValue);		

		findDeleteTempResource(engine,attributes);
		
		// Relative names are resolved against the temp folder, and each one is deleted only if it
		// exists.
		tempValue = (String) session.getAttribute("tempReportUnitName");
		if( tempValue != null ) {
			tempValue = tempFolder.concat("/").concat(tempValue); 
			if ( engine.getRepositoryService().resourceExists(exContext,tempValue)) 
				engine.getRepositoryService().deleteResource(exContext,tempValue);
		}

		tempValue =  (String) session.getAttribute("tempAdhocDataViewName");
		if( tempValue != null ) {
			tempValue = tempFolder.concat("/").concat(tempValue); 
			if ( engine.getRepositoryService().resourceExists(exContext,tempValue)) 
				engine.getRepositoryService().deleteResource(exContext,tempValue);
		}			
}
	
		
	/**
	 * Given a session, removes all temporary ARUs in it
	 * @param session
	 * @param engine
	 */
	public static void removeTemporaryARU(HttpSession session, AdhocEngineServiceImpl engine) {
		List<Object> attributes = new ArrayList<Object>();
		// Reads the managed key directly, so a Map or Cache stored there is expanded by
		// findDeleteTempResource rather than by getManagedAttributeValues.
		Object tempARUValue = session.getAttribute("tempAruAbsoluteName".concat("_managedAttribute"));
		attributes.add(tempARUValue);
		
		tempARUValue = session.getAttribute("adhocReport".concat("Absolute"));
		attributes.add(tempARUValue);

		tempARUValue = session.getAttribute("tempDomainTopicUnitAbsoluteName");
		attributes.add(tempARUValue);
		
		findDeleteTempResource(engine, attributes);
	}
	
	private static Object getManagedAttribute(HttpSession session,String name) {
		return session.getAttribute(name + "_managedAttribute");
	}
	
	/**
	 * Returns an empty list when the attribute is absent, the values of a Map or Cache, or
	 * otherwise a one-element list. Callers iterate it as Strings, so a non-String element throws
	 * ClassCastException at the loop.
	 */
	private static List getManagedAttributeValues(HttpSession session,String name) {
		List values = new ArrayList();
		Object value = getManagedAttribute(session, name);
		if (value == null)
		{
			return values;
		} else
		if (value instanceof Map)
		{
			values.addAll(((Map)value).values());
		} else
		if (value instanceof Cache)
		{
			Cache<Long,Object> cache = (Cache<Long,Object>)value;
			for(Object cacheValue : cache.asMap().values())
			{
				values.add(cacheValue);
			}
		} else
		{
			values.add(value);
		}
		return values;
	}
	
	private static void deleteTempResource(AdhocEngineServiceImpl engine, Iterator<String> tempARUIterator)
	{
		// Holds the URI currently being processed, so the warning can name the path that failed.
		String tempValue = "";
		while (tempARUIterator.hasNext())
		{
			try {
				// The iterator is unchecked, so a non-String value fails here; the exception is
				// caught and logged, and the loop moves on.
				String tempURI = tempARUIterator.next();
				if( tempURI == null )
					continue;
				
				// Clean temp ref.
				tempValue = tempURI;
				RepositoryService repo = engine.getUnsecureRepositoryService();
				// The resource is fetched first so that only existing resources are deleted. A
				// failure for one URI is logged and does not stop the remaining URIs.
				Resource res = repo.getResource(null, tempURI);
				if (res != null) {
					repo.deleteResource(null, tempURI);
				}	
			} catch (Exception ex)
			{
				log.warn("Error killing temp resource by path = ".concat(tempValue), ex);
			}
		}
	}
	
	private static void findDeleteTempResource(AdhocEngineServiceImpl engine, List attributes)
	{
		for(Object attribute : attributes)
		{
			if (attribute == null)
				continue;
			
			// temporary ref has to go
			Iterator<String> tempARUIterator;
			
			if (attribute instanceof Map)
			{
				// Map values are the URIs, and the keys are ignored.
				tempARUIterator = ((Map)attribute).values().iterator();
			} else 
			if (attribute instanceof Cache)
			{ // is cache so work on values
				Cache<Long,Object> cache = (Cache<Long,Object>)attribute;
				// A live view of the cache's values; entries evicted while iterating are not
				// deleted.
				Collection tempARUIList = cache.asMap().values();
				tempARUIterator = tempARUIList.iterator();
			} else
			{
				// A single value is wrapped in a one-element list so the same deletion loop
				// handles every case.
				List tempNamesList = new ArrayList();
				tempNamesList.add(attribute);
				tempARUIterator = tempNamesList.iterator();
			}
			
			deleteTempResource(engine, tempARUIterator);
		}
	}
}
