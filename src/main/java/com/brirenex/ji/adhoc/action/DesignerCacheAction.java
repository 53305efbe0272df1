/*
 * Backs the Spring Web Flow pages that manage the Ad Hoc dataset cache. The init step sorts every
 * cached entry and flattens each one into a display map. The AJAX steps return JSON through the
 * ajaxResponseModel request attribute, which holds one entry's details, the outcome of clearing
 * one query, or the outcome of clearing everything. The chosen sort is kept in flow scope, so it
 * survives later requests in the same flow. Deletions are wrapped in open-then-close audit events,
 * and clearing everything also clears the virtual data source cache.
 */
package com.brirenex.ji.adhoc.action;

import com.brirenex.commons.datarator.AbstractDataSet;
import com.brirenex.commons.datarator.CachedData;
import com.brirenex.commons.datarator.CachedDatasetKey;
import com.brirenex.commons.datarator.DataSetCache;
import com.brirenex.commons.datarator.DataSetCacheImpl;
import com.brirenex.jasperserver.api.engine.common.virtualdatasourcequery.impl.TeiidVirtualDataSourceQueryServiceImpl;
import com.brirenex.jasperserver.api.logging.audit.context.AuditContext;
import com.brirenex.jasperserver.api.logging.audit.domain.AuditEvent;
import com.brirenex.jasperserver.api.metadata.common.service.RepositoryService;
import com.brirenex.ji.adhoc.service.AdhocEngineServiceImpl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.JSONException;
import org.json.JSONObject;
import org.springframework.webflow.action.MultiAction;
import org.springframework.webflow.execution.Event;
import org.springframework.webflow.execution.RequestContext;

public class DesignerCacheAction extends MultiAction {

    private static final Log log = LogFactory.getLog( DesignerCacheAction.class );
	/**
	 * The sort names age, idle, memUsed and datasourceURI serve as request values for the sort
	 * parameter, as keys in sorters and as keys in the maps built by prepareDataset.
	 */
	private final static String PARAM_ID = "id";
    private final static String PARAM_QUERY = "query";
    private final static String PARAM_AGE = "age";
    private final static String PARAM_IDLE = "idle";
    private final static String PARAM_DATASOURCE = "datasourceURI";
    private final static String PARAM_PARAMS = "params";
    private final static String PARAM_ROWS = "rows";
    private final static String PARAM_COMPLETE = "isComplete";
    private final static String PARAM_QUERY_TIME = "queryTime";
    private final static String PARAM_FETCH_TIME = "fetchTime";
    private final static String PARAM_MEM_USED = "memUsed";
    private final static String PARAM_SORT = "sort";

	private RepositoryService repository;
	private AdhocEngineServiceImpl engine;
	private AuditContext auditContext;
	private DataSetCache dataSetCache;
	/**
	 * A sort name used when the flow has no sort or an unknown one. A value that matches no sorter
	 * falls back to age.
	 */
	private String defaultSort = PARAM_AGE;
	/**
	 * Shared by every instance and filled once in the static block. It maps a sort name to its
	 * comparator.
	 */
	private static Map<String, Comparator<CachedData>> sorters = new HashMap<String, Comparator<CachedData>>();
	static {

		// Newest first, by creation time: if cd1 was created at 200 and cd2 at 100, then cd2 < cd1
		// gives -1 and cd1 sorts ahead.
		sorters.put( PARAM_AGE, new Comparator<CachedData>() {
            public int compare(CachedData cd1, CachedData cd2) {
                return cd2.getCreatedTime() < cd1.getCreatedTime() ? -1 : (cd2.getCreatedTime() == cd1.getCreatedTime() ? 0 : 1);
            }
		});

		// Most recently used first, so the entries idle the shortest time lead the list.
		sorters.put( PARAM_IDLE, new Comparator<CachedData>() {
            public int compare(CachedData cd1, CachedData cd2) {
                return cd2.getLastUsedTime() < cd1.getLastUsedTime() ? -1 : (cd2.getLastUsedTime() == cd1.getLastUsedTime() ? 0 : 1);
            }
		});

		// Largest memory footprint first.
		sorters.put( PARAM_MEM_USED, new Comparator<CachedData>() {
            public int compare(CachedData cd1, CachedData cd2) {
                return cd2.getBytesUsed() < cd1.getBytesUsed() ? -1 : (cd2.getBytesUsed() == cd1.getBytesUsed() ? 0 : 1);
            }
		});

		// Ascending by the datasourceURI held in each cache key's params map. It expects every
		// cache key to be a Map, and a missing params map or URI gives null, which the nulls-first
		// comparator puts at the top.
		sorters.put( PARAM_DATASOURCE, new Comparator<CachedData>() {
            public int compare(CachedData cd1, CachedData cd2) {
                Map cacheKeyMap = (Map) cd1.getCacheKey();
                Map params = (Map)cacheKeyMap.get(PARAM_PARAMS);
                String ds1 = params == null ? null : (String) params.get(PARAM_DATASOURCE);
                cacheKeyMap = (Map) cd2.getCacheKey();
                params = (Map)cacheKeyMap.get(PARAM_PARAMS);
                String ds2 = params == null ? null : (String) params.get(PARAM_DATASOURCE);
                return comparator.compare(ds1, ds2);
            }
		});
	};
    /**
     * This is assigned after the static block runs, but the datasource sorter reads it only when
     * compare is called, which is after class initialization has finished.
     */
    private static Comparator comparator = AbstractDataSet.getNullsFirstComparator();


    /**
     * Used only by clearAll to clear the virtual data source cache alongside the dataset cache.
     */
    private TeiidVirtualDataSourceQueryServiceImpl teiidVirtualDataSourceQueryService;

    /**
     * Stores a new sort choice in flow scope and then reads the sort back from flow scope. A
     * request without a sort parameter therefore keeps the previous choice, and null on the first
     * visit.
     */
    public void init( RequestContext context ) {
		String sortParam = context.getRequestParameters().get(PARAM_SORT);

		if (sortParam != null) {
			context.getFlowScope().put(PARAM_SORT, sortParam);
		}
		String currentSort = (String) context.getFlowScope().get(PARAM_SORT);

		// Copies the cache's collection into a new list, so the sort works on the copy and leaves
		// the cache itself unchanged.
		List<CachedData> cachedDataSets = new ArrayList<CachedData>();
		cachedDataSets.addAll(dataSetCache.getDataSets());

		// A fallback chain of current sort, then defaultSort, then age. A null or unknown name
		// gets null from the HashMap, so a comparator is always found.
		Comparator<CachedData> sorter = sorters.get(currentSort);

		if (sorter == null) {
			sorter = sorters.get(defaultSort);
		}

		if (sorter == null) {
			sorter = sorters.get(PARAM_AGE);
		}


        Collections.sort(cachedDataSets, sorter);
		List<Map> dsList = new ArrayList<Map>();

		Iterator<CachedData> dsi = cachedDataSets.iterator();
		while (dsi.hasNext()) {
            CachedData ds = dsi.next();
			dsList.add(prepareDataset(ds));
		}

		context.getRequestScope().put("dsList", dsList);
    }

    /**
     * Returns one entry as a JSON object with the same keys as a row of the list. An unknown id
     * returns an empty string instead of JSON.
     */
    public Event getDetails(RequestContext context) throws Exception {
        log.info("Geting Cached Query Details");

        String cacheId = context.getRequestParameters().get(PARAM_ID);
        CachedData dataSet = dataSetCache.getDataSet(cacheId);
        String res = "";
        if (dataSet != null) {
        	res = convertMapToJSONString( prepareDataset(dataSet) );
        }
        context.getRequestScope().put("ajaxResponseModel", res);
    	return success();
    }

    /**
     * Deletes one entry or cancels its running query, and reports the result as JSON with a result
     * message code, the echoed id and an empty flag.
     */
    public Event clearQuery(RequestContext context) throws Exception {
        log.info("Clearing Cached Query");

        String id = context.getRequestParameters().get(PARAM_ID);
        String cacheId = id;
		Map res = new HashMap();

		CachedData ds = dataSetCache.getDataSet(cacheId);
		if (ds != null) {
			// The same choice the admin controller makes: running queries are cancelled without
			// auditing, and finished ones are deleted inside an audit event.
			switch (ds.getState()) {
			case WaitingForResults:
			case FetchingResults:
				dataSetCache.cancelQuery(cacheId);
				break;
			default:
				createAuditEvent(ds);
				dataSetCache.deleteDataSet(cacheId);
				closeAuditEvent();
				break;
			}
			// The cleared code is returned for a cancellation as well as for a deletion.
			res.put("result", "ADH_270_CACHE_QUERY_CLEARED");
			res.put("id", id);
		}else{
			res.put("result", "ADH_270_CACHE_NO_QUERY_FOUND");
		}

        // Checked after the operation, so "empty" is present only when no entries remain. It is
        // the string "true" here.
        if(dataSetCache.getDataSets().isEmpty()){
        	res.put("empty", "true");
        }

        context.getRequestScope().put("ajaxResponseModel", convertMapToJSONString( res ) );
    	return success();
    }

    /**
     * Deletes entries one at a time, so each gets its own clearAdhocCacheEntry audit event, and
     * the virtual data source cache is then cleared as well.
     */
    public Event clearAll(RequestContext context) throws Exception {
        log.info("Clearing All Cached Datasets");

        Collection lst = dataSetCache.getDataSets();
        Iterator<CachedData> itr = lst.iterator();
        while(itr.hasNext()){
            CachedData ds = itr.next();
            createAuditEvent(ds);
            dataSetCache.deleteDataSet(ds.getId());
            closeAuditEvent();
        }

        teiidVirtualDataSourceQueryService.clearVDSCache();

		Map res = new HashMap();
		res.put("result", "ADH_270_CACHE_All_CLEARED");
		// Here empty is a Boolean, which JSONObject writes as the JSON literal true, whereas
		// clearQuery sends the string "true".
		res.put("empty", true);

        context.getRequestScope().put("ajaxResponseModel", convertMapToJSONString( res ) );
    	return success();
    }


	/**
	 * Flattens one cache entry into the string-keyed map that the list and the JSON details
	 * display. The cache key must be a CachedDatasetKey.
	 */
	private Map prepareDataset(CachedData ds){
		// Read once so that the idle and age intervals are measured from the same instant.
		long now = System.currentTimeMillis();
		Map dsMap = new HashMap<String, Object>();

        CachedDatasetKey cdkey = (CachedDatasetKey) ds.getCacheKey();
        Map params = cdkey.getParams();
        String query = cdkey.getQuery();
        // A null or zero-length query shows as "(empty)" rather than as a blank cell.
        if (query == null || query.length() == 0) {
            query = "(empty)";
        }
        dsMap.put(PARAM_ID, ds.getId());

        dsMap.put(PARAM_QUERY, query);
        dsMap.put(PARAM_DATASOURCE, params == null ? null : params.get(PARAM_DATASOURCE));
        dsMap.put(PARAM_ROWS, ds.getRowCount());
        dsMap.put(PARAM_COMPLETE, ds.isComplete());

        // Converted from bytes to megabytes with two decimals: 3,145,728 bytes gives 3.0 and is
        // shown as "3.00". String.format uses the default locale, so the decimal separator can
        // differ.
        double bytesUsed = ds.getBytesUsed();
        bytesUsed /= 1024 * 1024;
        dsMap.put( PARAM_MEM_USED, String.format("%.2f", bytesUsed) );

        Map someParams;
        if (cdkey.getParams() == null) {
            someParams = new HashMap();
        }else{
        	// A copy, so the removals below do not change the params map held by the cache key.
        	someParams = new HashMap(params);
        }
        // The time zone and data source are dropped from the parameter text, and the data source
        // already has its own column.
        someParams.remove("DATABASE_TIMEZONE");
        someParams.remove(PARAM_DATASOURCE);
        String paramString = "";
        Set keys = someParams.keySet();
        // Each remaining parameter is appended as "key: value" followed by CRLF, so {country=USA}
        // becomes "country: USA\r\n". The order follows the HashMap's iteration order, and keys
        // must be Strings.
        for (Iterator iterator = keys.iterator(); iterator.hasNext();) {
            String key = (String) iterator.next();
            paramString += key + ": " + someParams.get(key) + "\r\n";
        }
        dsMap.put(PARAM_PARAMS, paramString);

        dsMap.put(PARAM_QUERY_TIME, ds.getQueryTime());
        dsMap.put(PARAM_FETCH_TIME, ds.getFetchTime());

        // Both intervals are the current time minus the stored timestamp, formatted by
        // DataSetCacheImpl.printInterval.
        dsMap.put(PARAM_IDLE, DataSetCacheImpl.printInterval(now - ds.getLastUsedTime()));
        dsMap.put(PARAM_AGE, DataSetCacheImpl.printInterval(now - ds.getCreatedTime()));

		return dsMap;
	}

	/**
	 * Copies every entry of the map into a JSONObject, and keys must be Strings.
	 */
	private String convertMapToJSONString(Map map){
		JSONObject json = new JSONObject();
		try {
			Iterator i = map.keySet().iterator();
			while(i.hasNext()){
				String id = (String)i.next();
				// org.json's put removes the key when the value is null, so a missing
				// datasourceURI is left out of the JSON.
				json.put(id, map.get(id));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
    	return json.toString();
	}

	/**
	 * Builds the same clearAdhocCacheEntry audit event as the admin controller, from the entry's
	 * statistics and its Map cache key. It must run before the entry is deleted.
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
	 * Looks up the open clearAdhocCacheEntry event by type and closes it, so it must follow
	 * createAuditEvent.
	 */
	private void closeAuditEvent() {
		auditContext.doInAuditContext("clearAdhocCacheEntry", new AuditContext.AuditContextCallbackWithEvent() {
			public void execute(AuditEvent auditEvent) {
				auditContext.closeAuditEvent(auditEvent);
			}
		});
	}

	public RepositoryService getRepository() {
		return repository;
	}

	public void setRepository(RepositoryService repository) {
		this.repository = repository;
	}

	public AdhocEngineServiceImpl getEngine() {
		return engine;
	}

	public void setEngine(AdhocEngineServiceImpl engine) {
		this.engine = engine;
	}

	public AuditContext getAuditContext() {
		return auditContext;
	}

	public void setAuditContext(AuditContext auditContext) {
		this.auditContext = auditContext;
	}

	public DataSetCache getDataSetCache() {
		return dataSetCache;
	}

	public void setDataSetCache(DataSetCache dataSetCache) {
		this.dataSetCache = dataSetCache;
	}

	public TeiidVirtualDataSourceQueryServiceImpl getTeiidVirtualDataSourceQueryService() {
		return teiidVirtualDataSourceQueryService;
	}

	public void setTeiidVirtualDataSourceQueryService(
			TeiidVirtualDataSourceQueryServiceImpl teiidVirtualDataSourceQueryService) {
		this.teiidVirtualDataSourceQueryService = teiidVirtualDataSourceQueryService;
	}


    /**
     * Always answers {"data":"Yes"}, which lets the page check that the server still responds.
     */
    public Event isServerAvailable( RequestContext context ) throws Exception {
		JSONObject json = new JSONObject();
		json.put("data", "Yes");
		context.getRequestScope().put("ajaxResponseModel", json.toString() );
		return success();
	}

	/**
	 * @param defaultSort the defaultSort to set
	 */
	public void setDefaultSort(String defaultSort) {
		this.defaultSort = defaultSort;
	}

	/**
	 * @return the defaultSort
	 */
	public String getDefaultSort() {
		return defaultSort;
	}
}
