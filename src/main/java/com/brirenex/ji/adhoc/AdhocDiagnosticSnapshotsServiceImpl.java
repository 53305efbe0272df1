/*
 * Stores and restores diagnostic snapshots of ad hoc data. During a report run,
 * setDiagnosticCacheOptions marks the DataSetCacheOptions as collected or diagnosed, and saveKeys
 * records the staged cache key, graded by data strategy, under the normalized report URI in the
 * Ehcache engine service. getCachedDataInputStream gathers the stored data snapshots and
 * input-control entries for a URI into a serialized CacheBundle;
 * setAdhocDiagnosticModeAndStoreCache takes such a bundle back, marks the ad hoc state XML with
 * its strategy and writes the entries into the caches. A listener registered after construction
 * clears a deleted collector's entries that no other collector uses.
 */
package com.brirenex.ji.adhoc;

import com.brirenex.commons.datarator.CachedData;
import com.brirenex.commons.datarator.DiagnosticCacheKey;
import com.brirenex.commons.dataset.DataSetCacheOptions;
import com.brirenex.commons.dataset.DataSetException;
import com.brirenex.commons.xml.EasyXML;
import com.brirenex.jasperserver.api.engine.jasperreports.service.impl.EhcacheEngineService;
import com.brirenex.jasperserver.api.engine.jasperreports.service.impl.EhcacheEngineService.DiagnosticItemType;
import com.brirenex.jasperserver.api.metadata.common.domain.FileResource;
import com.brirenex.jasperserver.api.metadata.common.domain.Resource;
import com.brirenex.jasperserver.api.metadata.common.domain.ResourceReference;
import com.brirenex.jasperserver.dto.logcapture.CollectorSettings;
import com.brirenex.jasperserver.dto.logcapture.ResourceAndSnapshotFilter;
import com.brirenex.jasperserver.multipleTenancy.RepositoryPathTransformer;
import com.brirenex.ji.adhoc.service.AdhocDiagnosticSnapshotsService;
import com.brirenex.ji.adhoc.service.AdhocEngineServiceImpl;
import com.brirenex.ji.adhoc.service.EasyXMLizer;
import com.brirenex.ji.diagnostic.DiagnosticCollectorListener;
import com.brirenex.ji.diagnostic.DiagnosticCollectorService;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.PostConstruct;

import org.apache.commons.lang3.SerializationUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This is an implementation of AdhocDiagnosticSnapshotsService
 */
@SuppressWarnings("rawtypes")
public class AdhocDiagnosticSnapshotsServiceImpl implements AdhocDiagnosticSnapshotsService {

	/**
	 * Logs under the interface's name, not this class's.
	 */
	private static final Logger LOG = LoggerFactory.getLogger(AdhocDiagnosticSnapshotsService.class);
	/**
	 * This name and the next one earn a base grade of 2 in saveKeys; any other strategy name earns
	 * 1.
	 */
	private static final String NEW_CLASSIC_DATA_STRATEGY_NAME = "newClassicDataStrategy";
	private static final String SQL_QUERY_DATA_STRATEGY_NAME = "sqlQueryDataStrategy";

	//injected
	private AdhocEngineServiceImpl adhocEngineService;
	private DiagnosticCollectorService diagnosticService;
	private EasyXMLizer adhocEasyXMLizer;
	private EhcacheEngineService ehcacheEngineService;
	private RepositoryPathTransformer pathTransformer;

	//this class represents a bundle of data snapshot and associated to it resources
	private static final class CacheBundle implements Serializable {

		private static final long serialVersionUID = 20150210105400L;

		/**
		 * Item is an inner class, so each serialized Item also carries a reference to its
		 * enclosing CacheBundle, which works because CacheBundle is Serializable too.
		 */
		private final class Item implements Serializable {

			private static final long serialVersionUID = 20150210105400L;

			private final Serializable key;
			private final Serializable value;
			private final DiagnosticItemType type;

			public Item(Serializable key, Serializable value, DiagnosticItemType type) {
				// Key and value must be non-null because equality, hashing and saveCachedData rely
				// on them; the type may be null, and saveCachedData then skips the item.
				if (key == null) {
					throw new IllegalArgumentException("key is null");
				}
				if (value == null) {
					throw new IllegalArgumentException("cachedData is null");
				}
				this.value = value;
				this.key = key;
				this.type = type;
			}

			/**
			 * Equality and hash use only the key, so the items set holds at most one entry per
			 * key, and a later add with an equal key keeps the first value.
			 */
			public boolean equals(Object obj) {
				return (obj instanceof Item) ? key.equals(((Item) obj).key) : false;
			}

			public int hashCode() {
				return key.hashCode();
			}

			public Serializable getValue() {
				return value;
			}

			public Serializable getKey() {
				return key;
			}

			public DiagnosticItemType getType() {
				return type;
			}

		}

		/**
		 * Filled by getCacheBundle with the winning key's strategy; a non-blank name makes
		 * setAdhocDiagnosticModeAndStoreCache put the state into that diagnostic mode.
		 */
		private String dataStrategyBeanName = null;
		private final Set<Item> items = new HashSet<Item>();

		public void add(Serializable key, Serializable cachedData, DiagnosticItemType type) {
			items.add(new Item(key, cachedData, type));
		}

		public Set<Item> getItems() {
			return Collections.unmodifiableSet(items);
		}

		public int size() {
			return items.size();
		}

		public String getDataStrategyBeanName() {
			return dataStrategyBeanName;
		}

		public void setDataStrategyBeanName(String dataStrategyBeanName) {
			this.dataStrategyBeanName = dataStrategyBeanName;
		}

	}

	/**
	 * One listener per service, registered with the collector service in init.
	 */
	private final CollectorListener collectorListener = new CollectorListener();

	@PostConstruct
	private void init() {
		diagnosticService.addListener(collectorListener);
	}

	/**
	 * Finds the first FileResource named stateXML with file type xml, reads it as UTF-8 EasyXML
	 * and, if it decodes to an AdhocUnifiedState, sets its diagnostic mode from the bundle's
	 * strategy name or resets it to none, rewriting the bytes only on a change. The bundle entries
	 * are written to the caches only after this step succeeds; with no matching resource they are
	 * still written.
	 */
	public void setAdhocDiagnosticModeAndStoreCache(List<ResourceReference> resources, Object cacheData) {
        try {
            FileResource foundResource = null;
            if (resources != null) {
                for (ResourceReference reference: resources) {
                	if (reference == null) {
                		continue;
                	}
                	Resource localResource = reference.getLocalResource();
                	if (localResource instanceof FileResource) {
                		FileResource fileResource = (FileResource) localResource;
                		if ("xml".equals(fileResource.getFileType()) && "stateXML".equals(fileResource.getName())) {
                			foundResource = fileResource;
                			break;
                		}
                	}
                }
            }
            if (foundResource != null && foundResource.hasData()) {
                EasyXML easyXML = adhocEasyXMLizer.getEasyXML();
                Object obj = easyXML.toObject(new String(foundResource.getData(), "UTF-8"));
                if (obj instanceof AdhocUnifiedState) {
                    AdhocUnifiedState state = (AdhocUnifiedState) obj;
                    boolean changed = false;
                    CacheBundle bundle;
                    // bundle is assigned inside the condition, so it is set only when cacheData
                    // really is a CacheBundle.
                    if (cacheData instanceof CacheBundle && StringUtils.isNotBlank((bundle = (CacheBundle) cacheData).getDataStrategyBeanName())) {
                        state.setDiagnosticMode(bundle.getDataStrategyBeanName());
                        changed = true;
                    } else if (!"none".equals(state.getDiagnosticMode())) {
                        state.setDiagnosticMode("none");
                        changed = true;
                    }
                    if (changed) {
                    	byte[] newData = easyXML.toBytes(state);
                    	// A null result is turned into an exception so the catch below stops the
                    	// import instead of storing empty data.
                    	if (newData == null) {
                    		throw new NullPointerException("EasyXML.toBytes() returns null"); 
                    	}
                        foundResource.setData(newData);
                    }
                }
            }
        } catch (Exception exception) {
        	LOG.error("Error during importing Ad-Hoc" + ": Setting Ad-Hoc diagnostic mode was not successful");
        	// Returning here skips saveCachedData, so a failed state update also leaves the
        	// snapshot out of the caches.
        	return;
        }
        try {
        	saveCachedData(cacheData);
        } catch (DataSetException exception) {
        	LOG.error("Error during importing Ad-Hoc" + ": Could not save snapshot data to cache");
        }
	}
	
	public boolean checkIfCollectingData(String adhocUri) {
		try {
			// The URI is normalized first; a blank result, or any exception from the collector
			// service, answers false.
			return (StringUtils.isNotBlank(adhocUri = checkURI(adhocUri))) ? diagnosticService.checkIfReportRequiresCollectingSnapshots(adhocUri) : false;
		} catch (Exception exception) {
			LOG.error("failed check collector settings");
			return false;
		}
	}
	
	public boolean checkExport(String adhocUri) {
		try {
			return (StringUtils.isNotBlank(adhocUri = checkURI(adhocUri))) ? diagnosticService.checkIfReportRequiresExportingSnapshots(adhocUri) : false;
		} catch (Exception exception) {
			LOG.error("failed check collector settings");
			return false;
		}
	}

	/**
	 * Only ever turns the collected and diagnosed flags on, never off. isDiagnostic comes from the
	 * isDiagnostic property, else from the diagnosticState report parameter; the URI falls back to
	 * the diagnosticReportURI parameter. For example, properties without isDiagnostic and a
	 * diagnosticState parameter of "true" mark the options diagnosed.
	 */
	public void setDiagnosticCacheOptions(String adhocUri, 
										  Map reportParameters, 
										  Map<String, String> properties, 
										  DataSetCacheOptions cacheOptions) {
		try {
			adhocUri = checkURI(adhocUri);
			boolean isDiagnostic = (properties != null 
									&& properties.containsKey("isDiagnostic") 
									&& Boolean.parseBoolean(properties.get("isDiagnostic"))) ? true : false;
			if (reportParameters != null) {
				Object obj;
				// checkURI returns null only for null input, so the parameter fallback is used
				// only when no URI was passed at all, not for a blank one.
				if (adhocUri == null) {
					obj = reportParameters.get("diagnosticReportURI");
					if (obj instanceof String) {
						adhocUri = checkURI((String) obj);
					}
				}
				if (!isDiagnostic) {
					obj = reportParameters.get("diagnosticState");
					if (obj instanceof String) {
						isDiagnostic = Boolean.parseBoolean((String) obj);
					}
				}
			}
			if (checkIfCollectingData(adhocUri)) {
				cacheOptions.setCollected(true);
			}
			if (isDiagnostic) {
				cacheOptions.setDiagnosed(true);
			}
		} catch (Exception exception) {
			LOG.error("error occurred while checking the diagnostic options");
		}
	}
	
	/**
	 * Returns null for a blank URI, a failed cache read or a bundle with no items; otherwise the
	 * whole bundle, strategy name included, as Java-serialized bytes.
	 */
	public InputStream getCachedDataInputStream(String adhocUri) {
		if (StringUtils.isBlank(adhocUri = checkURI(adhocUri))) {
			return null;
		}
		CacheBundle bundle = getCacheBundle(adhocUri);
		if (bundle != null && bundle.size() > 0) {
			return new ByteArrayInputStream(SerializationUtils.serialize(bundle));
		}
		return null;
	}

	@SuppressWarnings("unchecked")
	public void saveKeys(String adhocUri, Map reportParameters, DataSetCacheOptions cacheOptions, String dataStrategyBeanName) {
		try {
			// Nothing is saved unless the options were marked collected and a staged key exists.
			if (!cacheOptions.isCollected() || cacheOptions.getDiagnosedStageKey() == null) {
				return;
			}
			// The grade ranks keys when getCacheBundle picks a strategy: 2 for the two named
			// strategies, 1 otherwise, plus 100 when the URI came as the argument. So
			// newClassicDataStrategy with a URI argument gives 102, while an unknown strategy
			// whose URI came from diagnosticReportURI gives 1.
			int grade;
			if (NEW_CLASSIC_DATA_STRATEGY_NAME.equals(dataStrategyBeanName)) {
				grade = 2;
			} else if (SQL_QUERY_DATA_STRATEGY_NAME.equals(dataStrategyBeanName)) {
				grade = 2;
			} else {
				grade = 1;
			}
			if (StringUtils.isBlank(adhocUri = checkURI(adhocUri))) {
				Object obj;
				if (reportParameters != null) {
					obj = reportParameters.get("diagnosticReportURI");
					if (obj instanceof String) {
						adhocUri = checkURI((String) obj);
					}
				}
				if (StringUtils.isBlank(adhocUri)) {
					return;
				}
			} else {
				grade += 100;
			}
			Object obj = cacheOptions.getDiagnosedStageKey();
			if (obj instanceof DiagnosticCacheKey) {
				DiagnosticCacheKey stagedKey = (DiagnosticCacheKey) obj;
				stagedKey.setGrade(grade);
				stagedKey.setDataStrategyBeanName(dataStrategyBeanName);
				ehcacheEngineService.saveKeyToDiagnosticCache(adhocUri, stagedKey, EhcacheEngineService.DiagnosticItemType.DATA_CACHE);
			}
		} catch (Exception exception) {
			LOG.error("failed to save cache keys to a collector");
		}
	}
	
	/**
	 * Drops everything up to the first colon, turns the rest into an internal repository path
	 * unless it already starts with the internal form of the root, then drops up to the first
	 * colon again so such a prefix in the transformer's output is removed too. For example
	 * "repo:/reports/a" first becomes "/reports/a". Null gives null.
	 */
	public String checkURI(String uri) {
		if (uri == null) {
			return null;
		}
		int pos = uri.indexOf(':');
		if (pos >= 0) {
			uri = uri.substring(pos + 1, uri.length());
		}
		if (!uri.startsWith(pathTransformer.toInternalPath("/"))) {
			uri = pathTransformer.toInternalPath(uri);
		}
		if ((pos = uri.indexOf(':')) >= 0) {
			uri = uri.substring(pos + 1, uri.length());
		}
		return uri;
	}


	public AdhocEngineServiceImpl getAdhocEngineService() {
		return adhocEngineService;
	}


	public void setAdhocEngineService(AdhocEngineServiceImpl adhocEngineService) {
		this.adhocEngineService = adhocEngineService;
	}


	public DiagnosticCollectorService getDiagnosticService() {
		return diagnosticService;
	}


	public void setDiagnosticService(DiagnosticCollectorService diagnosticService) {
		this.diagnosticService = diagnosticService;
	}


	public EasyXMLizer getAdhocEasyXMLizer() {
		return adhocEasyXMLizer;
	}


	public void setAdhocEasyXMLizer(EasyXMLizer adhocEasyXMLizer) {
		this.adhocEasyXMLizer = adhocEasyXMLizer;
	}


	public EhcacheEngineService getEhcacheEngineService() {
		return ehcacheEngineService;
	}


	public void setEhcacheEngineService(EhcacheEngineService ehcacheEngineService) {
		this.ehcacheEngineService = ehcacheEngineService;
	}


	public RepositoryPathTransformer getPathTransformer() {
		return pathTransformer;
	}


	public void setPathTransformer(RepositoryPathTransformer pathTransformer) {
		this.pathTransformer = pathTransformer;
	}


	/**
	 * Frees diagnostic cache entries when a collector is deleted, keeping those that other
	 * collectors still reference.
	 */
	private class CollectorListener implements DiagnosticCollectorListener {
		
		/**
		 * Any failure, such as missing settings for the id, is logged and not passed to the
		 * caller.
		 */
		@Override
		public synchronized void onDelete(String collectorID) {
			try {
				deleteCache(collectorID);
			} catch (Exception exception) {
				LOG.error(String.format("Could not delete diagnostic cache for collector id %s", collectorID));
			}
		}
		
		private synchronized void deleteCache(String collectorID) {
			CollectorSettings curSettings = diagnosticService.collectorSettings(collectorID);
			ResourceAndSnapshotFilter currFilterBy = curSettings.getLogFilterParameters().getResourceAndSnapshotFilter();
			// A collector without a resource filter uses the empty string as its URI key.
			String curURI = (currFilterBy != null) ? currFilterBy.getResourceUri() : "";
			Set<Serializable> dcKeysToDelete = ehcacheEngineService.getDiagnosticKeys(curURI, EhcacheEngineService.DiagnosticItemType.DATA_CACHE);
			Set<Serializable> icKeysToDelete = ehcacheEngineService.getDiagnosticKeys(curURI, EhcacheEngineService.DiagnosticItemType.INPUT_CONTROL_CACHE);
			List<CollectorSettings> settingsList = diagnosticService.readCollectorSettingsFromFileSystem();
			boolean thereIsAnotherCollectorWithTheSameURI = false;
			// Keys that any other collector's URI also lists are removed from both sets, so shared
			// snapshots survive. For example, if this collector's URI lists keys k1 and k2 and
			// another collector lists k2, only k1 is deleted.
			for (CollectorSettings settings : settingsList) {
				if (!collectorID.equals(settings.getId())) {
					ResourceAndSnapshotFilter resourceAndSnapshotFilter = settings.getLogFilterParameters().getResourceAndSnapshotFilter();
					String uri = (resourceAndSnapshotFilter != null) ? resourceAndSnapshotFilter.getResourceUri() : "";
					if (StringUtils.isNotBlank(uri) && uri.equals(curURI)) {
						thereIsAnotherCollectorWithTheSameURI = true;
					}
					Set<Serializable> dcUsedKeys = ehcacheEngineService.getDiagnosticKeys(uri, EhcacheEngineService.DiagnosticItemType.DATA_CACHE);
					dcKeysToDelete.removeAll(dcUsedKeys);
					Set<Serializable> icUsedKeys = ehcacheEngineService.getDiagnosticKeys(uri, EhcacheEngineService.DiagnosticItemType.INPUT_CONTROL_CACHE);
					icKeysToDelete.removeAll(icUsedKeys);
				}
			}
			// Data snapshots go through the data set cache in one call; input-control entries are
			// removed one by one from the Ehcache service.
			adhocEngineService.getDataSetCache().clearDiagnosticCache(new ArrayList<Serializable>(dcKeysToDelete));
			for (Serializable key : icKeysToDelete) {
				ehcacheEngineService.removeFromDiagnosticCache(key);
			}
			// The URI's key lists are dropped only when no other collector watches the same URI.
			if (!thereIsAnotherCollectorWithTheSameURI) {
				ehcacheEngineService.removeDiagnosticKeys(curURI);
			}
		}

	}
	
	/**
	 * Anything other than a CacheBundle is ignored; data-cache items must hold CachedData values,
	 * and items of any other or null type are skipped.
	 */
	private void saveCachedData(Object cacheData) throws DataSetException {
	    if (cacheData instanceof CacheBundle) {
	        CacheBundle bundle = (CacheBundle) cacheData;
	        for (CacheBundle.Item item :  bundle.getItems()) {
	        	if (DiagnosticItemType.DATA_CACHE.equals(item.getType())) {
	        		adhocEngineService.getDataSetCache().saveDiagnosticCache((CachedData) item.getValue(), item.getKey());
	        	} else if (DiagnosticItemType.INPUT_CONTROL_CACHE.equals(item.getType())) {
	        		ehcacheEngineService.putToDiagnocsticCache(item.getKey(), item.getValue());
	        	}
	        }
	    }
	}
	
	/**
	 * Builds a bundle with every data snapshot and input-control entry found for the URI, and
	 * takes the strategy name from the data key with the highest grade, a tie going to the later
	 * time. For example, keys (grade 2, time 10, A), (102, 5, B) and (102, 8, C) yield C. Returns
	 * null if any read or cast fails.
	 */
	private CacheBundle getCacheBundle(String adhocUri) {
		CacheBundle result = new CacheBundle();
		int grade = Integer.MIN_VALUE;
		long  time = Long.MIN_VALUE;
		try {
			Set<Serializable> dcKeys = ehcacheEngineService.getDiagnosticKeys(adhocUri, EhcacheEngineService.DiagnosticItemType.DATA_CACHE);
			for(Serializable sKey : dcKeys) {
				DiagnosticCacheKey key = (DiagnosticCacheKey) sKey;
				if (key != null) {
					// While no name is chosen yet, every key replaces the current choice, even one
					// with a blank name; once a name is set, keys with blank names no longer take
					// part.
					if (StringUtils.isBlank(result.getDataStrategyBeanName())) {
						grade = key.getGrade();
						time = key.getTime();
						result.setDataStrategyBeanName(key.getDataStrategyBeanName());
					} else if (StringUtils.isNotBlank(key.getDataStrategyBeanName())) {
						if (key.getGrade() > grade) {
							grade = key.getGrade();
							time =  key.getTime();
							result.setDataStrategyBeanName(key.getDataStrategyBeanName());
						} else if (grade == key.getGrade() && 
								   key.getTime() > time) {
							time =  key.getTime();
							result.setDataStrategyBeanName(key.getDataStrategyBeanName());
						}
					}
					// The snapshot is added whatever the key's grade, so the bundle holds all
					// snapshots, not only the winner's.
					CachedData snapshot = adhocEngineService.getDataSetCache().getDiagnosticCache(key); 
					if (snapshot != null) {
						result.add(key, snapshot, DiagnosticItemType.DATA_CACHE);
					}
				}
			}
			Set<Serializable> icKeys = ehcacheEngineService.getDiagnosticKeys(adhocUri, EhcacheEngineService.DiagnosticItemType.INPUT_CONTROL_CACHE);
			for(Serializable sKey : icKeys) {
				// Input-control keys must be Strings; any other type throws and the whole read
				// returns null.
				String key = (String) sKey;
				Serializable snapshot = ehcacheEngineService.getFromDiagnosticCache(key);
				if (snapshot != null) {
					result.add(key, snapshot, DiagnosticItemType.INPUT_CONTROL_CACHE);
				}
			}
			return result;
		} catch (Exception exception) {
			LOG.error("failed read snapshot data from cache"); 
			return null;
		}
	}

}
