/*
 * Serves a Spring MVC admin page over the shared dataset cache: it lists the cached entries, shows
 * one entry, deletes one entry or clears them all. The cache comes from the injected DataSetCache,
 * and every lookup is keyed by the id request parameter. Deleting a single entry that is still
 * waiting for or fetching results cancels its query instead of removing it. A finished entry is
 * wrapped in an audit event that is opened before the delete and closed after it. Both mutating
 * handlers end by redirecting the browser back to the list view.
 */
package com.brirenex.ji.adhoc.action;

import com.brirenex.commons.datarator.CachedData;
import com.brirenex.commons.datarator.DataSetCache;
import com.brirenex.jasperserver.api.logging.audit.context.AuditContext;
import com.brirenex.jasperserver.api.logging.audit.domain.AuditEvent;
import com.brirenex.jasperserver.api.metadata.common.service.RepositoryService;
import com.brirenex.ji.adhoc.service.AdhocEngineServiceImpl;

import java.util.Iterator;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.context.MessageSource;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.mvc.multiaction.MultiActionController;
import org.springframework.web.servlet.view.RedirectView;

public class DatasetCacheAdminController extends MultiActionController {

	private RepositoryService repository;
	private AdhocEngineServiceImpl engine;
	private MessageSource messages;
	private DataSetCache dataSetCache;
	private AuditContext auditContext;

	/**
	 * Records a clearAdhocCacheEntry audit event from the entry's statistics: creation and
	 * last-use times, use count, fetch time and row count. It must run before deleteDataSet so the
	 * values are read while the entry still exists. Query text, query language and parameters are
	 * added only when the cache key is a Map.
	 */
	private void createAuditEvent(final CachedData dataSet) {
		auditContext.doInAuditContext(new AuditContext.AuditContextCallback() {
			public void execute() {
                AuditEvent auditEvent = auditContext.createAuditEvent("clearAdhocCacheEntry");
                auditContext.addPropertyToAuditEvent("cacheCreationTime", dataSet.getCreatedTime(), auditEvent);
                auditContext.addPropertyToAuditEvent("cacheLastUsageTime", dataSet.getLastUsedTime(), auditEvent);
                auditContext.addPropertyToAuditEvent("cacheTimesUsed", dataSet.getTimesUsed(), auditEvent);
                auditContext.addPropertyToAuditEvent("cacheFetchTime", dataSet.getFetchTime(), auditEvent);
                auditContext.addPropertyToAuditEvent("cacheRowCount", dataSet.getRowCount(), auditEvent);
                if (dataSet.getCacheKey() != null && dataSet.getCacheKey() instanceof Map) {
                    Map cacheMap = (Map) dataSet.getCacheKey();
                    
                    String query = (String) cacheMap.get("query");
                    if (query != null) {
                        auditContext.addPropertyToAuditEvent("cacheQuery", query, auditEvent);
                    }
                    
                    String queryLanguage = (String) cacheMap.get("queryLanguage");
                    if (queryLanguage != null) {
                    	auditContext.addPropertyToAuditEvent("cacheQueryLanguage", queryLanguage, auditEvent);
                    }
                    
                    Map cacheParams = (Map) cacheMap.get("params");
                    if (cacheParams != null) {
	                    // Each parameter becomes its own cacheParam property in name=value form,
	                    // so params {country=USA, year=null} yield two properties, "country=USA"
	                    // and "year=null", since String.valueOf prints a null value as "null".
	                    Iterator<Map.Entry> entries = cacheParams.entrySet().iterator();
	                    while(entries.hasNext()){
	                		Map.Entry entry = entries.next();
		                    String paramName = String.valueOf(entry.getKey());
		                    String paramValue = String.valueOf(entry.getValue());
		                    auditContext.addPropertyToAuditEvent("cacheParam", paramName + "=" + paramValue, auditEvent);
	                    }
                    }
                }
			}
		});
	}

	/**
	 * Finds the open audit event by its type, clearAdhocCacheEntry, and closes it, so it only
	 * pairs with a preceding createAuditEvent.
	 */
	private void closeAuditEvent() {
		auditContext.doInAuditContext("clearAdhocCacheEntry", new AuditContext.AuditContextCallbackWithEvent() {
			public void execute(AuditEvent auditEvent) {
				auditContext.closeAuditEvent(auditEvent);
			}
		});
	}

	/**
	 * Exposes the whole cache object to the adhoc/cacheAdmin view as the cache request attribute,
	 * and that view reads the entries from it.
	 */
	public ModelAndView view(HttpServletRequest req, HttpServletResponse res) {
		req.setAttribute("cache", dataSetCache);
		return new ModelAndView("adhoc/cacheAdmin");
	}

	/**
	 * Looks up the entry named by the id parameter and passes the result to adhoc/cacheDetail as
	 * dataset.
	 */
	public ModelAndView viewDetail(HttpServletRequest req, HttpServletResponse res) {
		String cacheId = req.getParameter("id");
		CachedData dataSet = dataSetCache.getDataSet(cacheId);
		req.setAttribute("dataset", dataSet);
		return new ModelAndView("adhoc/cacheDetail");
	}

	/**
	 * A redirect rather than a forward, so reloading the page after a delete only repeats the list
	 * view and not the delete.
	 */
	public ModelAndView backToView() {
		return new ModelAndView(new RedirectView("cacheAdmin.html?action=view"));
	}

	public ModelAndView delete(HttpServletRequest req, HttpServletResponse res) {
		String cacheId = req.getParameter("id");
		CachedData ds = dataSetCache.getDataSet(cacheId);
		if (ds != null) {
			// A query that is still running is cancelled through the cache rather than deleted,
			// and no audit event is written for it.
			switch (ds.getState()) {
			case WaitingForResults:
			case FetchingResults:
				dataSetCache.cancelQuery(cacheId);
				break;
			default:
				// The order is create event, delete, close event, so the deletion happens inside
				// the open audit event.
				createAuditEvent(ds);
				dataSetCache.deleteDataSet(cacheId);
				closeAuditEvent();
				break;
			}
		}
		return backToView();
	}

	/**
	 * Empties the cache in a single call, with no per-entry audit events, and then returns to the
	 * list.
	 */
	public ModelAndView clearAll(HttpServletRequest req, HttpServletResponse res) {
		dataSetCache.clear();
		return backToView();
	}

	/**
	 * Integer.parseInt throws NumberFormatException when the parameter is missing or is not a
	 * whole number, so callers get an exception rather than a default value.
	 */
	protected int getIntParam(HttpServletRequest req, String name) {
		return Integer.parseInt(req.getParameter(name));
	}

	public DataSetCache getDataSetCache() {
		return dataSetCache;
	}

	public void setDataSetCache(DataSetCache dataSetCache) {
		this.dataSetCache = dataSetCache;
	}

	public AdhocEngineServiceImpl getEngine() {
		return engine;
	}

	public void setEngine(AdhocEngineServiceImpl engine) {
		this.engine = engine;
	}

	public MessageSource getMessages() {
		return messages;
	}

	public void setMessages(MessageSource messages) {
		this.messages = messages;
	}

	public RepositoryService getRepository() {
		return repository;
	}

	public void setRepository(RepositoryService repository) {
		this.repository = repository;
	}

	public void setAuditContext(AuditContext auditContext) {
		this.auditContext = auditContext;
	}
}
