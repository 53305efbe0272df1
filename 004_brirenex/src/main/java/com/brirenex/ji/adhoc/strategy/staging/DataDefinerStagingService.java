/*
 * Loads staged datasets for data definer units kept in the repository. loadStagedDatasets searches
 * as the superuser for every DataDefinerUnit not stored in a folder named tempFolderName and
 * passes each URI to loadStagedDataset. That method reads the unit's metadata as the superuser.
 * When the unit's data strategy control marks it staged with a staging user, it switches to that
 * user, rereads the unit and has the domain query data strategy load the staged data. Every change
 * of authenticated user is undone in a finally block, the innermost one first.
 */
package com.brirenex.ji.adhoc.strategy.staging;

import com.brirenex.commons.semantic.DataDefinerUnit;
import com.brirenex.commons.semantic.datasource.SemanticLayerFactory;
import com.brirenex.commons.semantic.staging.DataStrategyControl;
import com.brirenex.jasperserver.api.common.domain.ExecutionContext;
import com.brirenex.jasperserver.api.engine.common.service.SecurityContextProvider;
import com.brirenex.jasperserver.api.logging.context.LoggingContextProvider;
import com.brirenex.jasperserver.api.metadata.common.domain.ResourceLookup;
import com.brirenex.jasperserver.api.metadata.common.service.RepositoryService;
import com.brirenex.jasperserver.api.search.BasicTransformerFactory;
import com.brirenex.jasperserver.api.search.SearchCriteria;
import com.brirenex.jasperserver.api.search.SearchCriteriaFactory;
import com.brirenex.jasperserver.api.search.SearchFilter;
import com.brirenex.jasperserver.multipleTenancy.RepositoryPathTransformer;
import com.brirenex.jasperserver.multipleTenancy.TenantQualifiedName;
import com.brirenex.ji.adhoc.AdhocUnifiedState;
import com.brirenex.ji.adhoc.metadata.AdhocMetadataFactory;
import com.brirenex.ji.adhoc.metadata.AdhocTopicMetadata;
import com.brirenex.ji.adhoc.service.AdhocEngineServiceImpl;
import com.brirenex.ji.adhoc.strategy.DataStrategyService;
import com.brirenex.ji.adhoc.strategy.DomainQueryDataStrategy;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.apache.log4j.Logger;
import org.hibernate.criterion.Restrictions;

public class DataDefinerStagingService {
	private RepositoryService repositoryService;
	private SearchCriteriaFactory searchCriteriaFactory;
	private AdhocMetadataFactory adhocMetadataFactory;
	private SecurityContextProvider securityContextProvider;
	private DataStrategyService dataStrategyService;
	private AdhocEngineServiceImpl adhocEngineService;
	private RepositoryPathTransformer repositoryPathTransformer;
	private LoggingContextProvider loggingContextProvider;
	private SemanticLayerFactory domainFactory;
	/**
	 * When false, loadStagedDatasets returns at once; loadStagedDataset and getFullPath do not
	 * check it.
	 */
	private boolean enabled;
	/**
	 * True while a loadStagedDatasets pass runs; only touched under synchronized(this), so an
	 * overlapping call returns without work.
	 */
	private boolean staging;
	/**
	 * Parent folder name whose units the bulk search skips; defaults to temp.
	 */
	private String tempFolderName = "temp";
	private static Logger log = Logger.getLogger(DataDefinerStagingService.class);
	
	/**
	 * Stages each matching unit in turn on the calling thread. A failed staging step is logged and
	 * skipped, but an exception while first reading a unit ends the pass, with user and flag still
	 * restored.
	 */
	public void loadStagedDatasets(){
		if(!enabled)return;
		// Check and set share one lock so two threads cannot both find staging false and start.
		synchronized(this){
			if(staging)return;
			staging = true;
		}
		// Lets the finally block revert only a user switch that actually happened.
		boolean superuserSet = false;
		try {
			// Adds a not-equal restriction on the parent folder's name, aliased p, so units in
			// folders named tempFolderName are left out.
			SearchFilter noTemp = new SearchFilter() {
				public void applyRestrictions(String resourceClass,ExecutionContext context,SearchCriteria criteria) {
					String alias = criteria.getAlias("parent", "p");
					criteria.add( Restrictions.ne(alias + ".name", tempFolderName ));
				}
			};
			securityContextProvider.setAuthenticatedUser(new TenantQualifiedName(null,"superuser").toString());
			superuserSet = true;
			SearchCriteriaFactory scf = searchCriteriaFactory.newFactory(DataDefinerUnit.class.getName());
			// Offset 0 and a limit of Integer.MAX_VALUE bring back every match in one list.
			List<ResourceLookup> ddList = repositoryService.getResources(adhocEngineService.getRuntimeExecutionContext(),scf,
					Arrays.asList(new SearchFilter[]{noTemp}), null,new BasicTransformerFactory(), 0, Integer.MAX_VALUE);
			for(ResourceLookup rl:ddList){
				loadStagedDataset(rl.getURI());
			}
		} finally{
			if(superuserSet)
				securityContextProvider.revertAuthenticatedUser();
			// Cleared in finally under the same lock, so a failed pass does not block later ones.
			synchronized(this){
				this.staging = false;
			}
		}
	}
	
	/**
	 * Maps a URI to an internal path as seen by the given user, switching user only for the
	 * transform; StagingJob calls this first.
	 */
	public String getFullPath(String uri, String username){
		securityContextProvider.setAuthenticatedUser(username);
		try {
			return repositoryPathTransformer.toInternalPath(uri);
		} finally {
			securityContextProvider.revertAuthenticatedUser();
		}
	}
	
	/**
	 * If the superuser read or first metadata build throws, the superuser is reverted and the
	 * logging-context clear at the end is skipped.
	 */
	public void loadStagedDataset(String uri){
		log.info("URI passed : "+uri);
		
		securityContextProvider.setAuthenticatedUser(new TenantQualifiedName(null,"superuser").toString());
		try {
		DataDefinerUnit dd = (DataDefinerUnit)repositoryService.getResource(adhocEngineService.getRuntimeExecutionContext(), uri);
		log.info("datasource URI passed : "+dd.getDataSource().getReferenceURI());
		AdhocTopicMetadata md = adhocMetadataFactory.getTopicMetadata(dd, Locale.getDefault(), TimeZone.getDefault());
		DataStrategyControl dsc = md.getDataStrategyControl();
		// Units not marked staged, or with no staging user, are only read; nothing is loaded for
		// them.
		if(dsc.isStaged() && dsc.getStagingUser()!=null) {
			if(log.isDebugEnabled()){
				log.debug("Staged domain topic: " + uri);
				for(ResourceLookup v:domainFactory.getViewsForStagedTopic(uri)){
					log.debug("  used by " + v.getPath());
				}
			}
			boolean stagingUserSet = false;
			try{
				securityContextProvider.setAuthenticatedUser(new TenantQualifiedName(dsc.getStagingTenant(),dsc.getStagingUser()).toString());
				stagingUserSet = true;
				// The path from the superuser read becomes an external path under the staging
				// user, and the unit and metadata are read again as that user.
				String userPath = repositoryPathTransformer.toExternalPath(dd.getURI());
				dd = (DataDefinerUnit)repositoryService.getResource(adhocEngineService.getRuntimeExecutionContext(), userPath);
				md = adhocMetadataFactory.getTopicMetadata(dd, Locale.getDefault(), TimeZone.getDefault(),true,repositoryPathTransformer);
				AdhocUnifiedState state = adhocEngineService.createUnifiedState();
				// If the unwrapped strategy is not a DomainQueryDataStrategy, the
				// ClassCastException is handled by the catch below like any failure.
				DomainQueryDataStrategy dataStrategy = (DomainQueryDataStrategy)dataStrategyService.getUnwrappedDataStrategy(md, state, null);
				dataStrategy.loadStagedDataSet();
			} catch(Throwable e){
				log.warn("exception staging dataset", e);
			} finally{
				if(stagingUserSet)
					securityContextProvider.revertAuthenticatedUser();
			}
		}
		} finally {
			securityContextProvider.revertAuthenticatedUser();
		}
		loggingContextProvider.getContext().clearAllEvents();
	}
	public RepositoryService getRepositoryService() {
		return repositoryService;
	}
	public void setRepositoryService(RepositoryService repositoryService) {
		this.repositoryService = repositoryService;
	}
	public SearchCriteriaFactory getSearchCriteriaFactory() {
		return searchCriteriaFactory;
	}
	public void setSearchCriteriaFactory(SearchCriteriaFactory searchCriteriaFactory) {
		this.searchCriteriaFactory = searchCriteriaFactory;
	}
	public AdhocMetadataFactory getAdhocMetadataFactory() {
		return adhocMetadataFactory;
	}
	public void setAdhocMetadataFactory(AdhocMetadataFactory adhocMetadataFactory) {
		this.adhocMetadataFactory = adhocMetadataFactory;
	}
	public SecurityContextProvider getSecurityContextProvider() {
		return securityContextProvider;
	}
	public void setSecurityContextProvider(
			SecurityContextProvider securityContextProvider) {
		this.securityContextProvider = securityContextProvider;
	}
	public DataStrategyService getDataStrategyService() {
		return dataStrategyService;
	}
	public void setDataStrategyService(DataStrategyService dataStrategyService) {
		this.dataStrategyService = dataStrategyService;
	}
	public AdhocEngineServiceImpl getAdhocEngineService() {
		return adhocEngineService;
	}
	public void setAdhocEngineService(AdhocEngineServiceImpl adhocEngineService) {
		this.adhocEngineService = adhocEngineService;
	}
	public RepositoryPathTransformer getRepositoryPathTransformer() {
		return repositoryPathTransformer;
	}
	public void setRepositoryPathTransformer(
			RepositoryPathTransformer repositoryPathTransformer) {
		this.repositoryPathTransformer = repositoryPathTransformer;
	}
	public String getTempFolderName() {
		return tempFolderName;
	}
	public void setTempFolderName(String tempFolderName) {
		this.tempFolderName = tempFolderName;
	}
	public boolean isEnabled() {
		return enabled;
	}
	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}
	public LoggingContextProvider getLoggingContextProvider() {
		return loggingContextProvider;
	}
	public void setLoggingContextProvider(
			LoggingContextProvider loggingContextProvider) {
		this.loggingContextProvider = loggingContextProvider;
	}

	public SemanticLayerFactory getDomainFactory() {
		return domainFactory;
	}

	public void setDomainFactory(SemanticLayerFactory domainFactory) {
		this.domainFactory = domainFactory;
	}
}
