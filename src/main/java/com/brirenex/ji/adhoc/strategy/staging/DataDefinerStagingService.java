/*
 * Stages data definer datasets in a background batch. loadStagedDatasets finds the DataDefinerUnit
 * resources whose parent is not named tempFolderName, reads the tenant prefetchMinutes attribute,
 * and hands each URI to a fixed-size pool of DataDefinerStagingThread tasks. Each task calls back
 * into loadStagedDataset, which loads the unit and its topic metadata as the superuser and, when
 * the metadata marks it staged with a staging user, reloads both as that user, compiles an empty
 * flat query and asks the domain data strategy to load the staged dataset. The staging flag lets
 * one batch run at a time.
 */
package com.brirenex.ji.adhoc.strategy.staging;

import com.brirenex.commons.semantic.DataDefinerUnit;
import com.brirenex.commons.semantic.datasource.SemanticLayerFactory;
import com.brirenex.commons.semantic.impl.ProfileAttributesServiceWrapper;
import com.brirenex.commons.semantic.staging.DataStrategyControl;
import com.brirenex.jasperserver.api.common.domain.ExecutionContext;
import com.brirenex.jasperserver.api.engine.common.service.SecurityContextProvider;
import com.brirenex.jasperserver.api.logging.context.LoggingContextProvider;
import com.brirenex.jasperserver.api.metadata.common.domain.ResourceLookup;
import com.brirenex.jasperserver.api.metadata.common.service.RepositoryService;
import com.brirenex.jasperserver.api.metadata.user.domain.ProfileAttribute;
import com.brirenex.jasperserver.api.search.BasicTransformerFactory;
import com.brirenex.jasperserver.api.search.SearchCriteria;
import com.brirenex.jasperserver.api.search.SearchCriteriaFactory;
import com.brirenex.jasperserver.api.search.SearchFilter;
import com.brirenex.jasperserver.multipleTenancy.RepositoryPathTransformer;
import com.brirenex.jasperserver.multipleTenancy.TenantQualifiedName;
import com.brirenex.ji.adhoc.metadata.AdhocTopicMetadata;
import com.brirenex.ji.adhoc.metadata.IAdhocMetadataFactory;
import com.brirenex.ji.adhoc.query.AdhocFlatQuery;
import com.brirenex.ji.adhoc.query.CompiledQuery;
import com.brirenex.ji.adhoc.service.AdhocEngineServiceImpl;
import com.brirenex.ji.adhoc.strategy.DataStrategyService;
import com.brirenex.ji.adhoc.strategy.DomainQueryDataStrategy;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.hibernate.criterion.Restrictions;
import org.quartz.Scheduler;

public class DataDefinerStagingService {

    private RepositoryService repositoryService;
    private SearchCriteriaFactory searchCriteriaFactory;
    private IAdhocMetadataFactory adhocMetadataFactory;
    private SecurityContextProvider securityContextProvider;
    private DataStrategyService dataStrategyService;
    private AdhocEngineServiceImpl adhocEngineService;
    private RepositoryPathTransformer repositoryPathTransformer;
    private transient LoggingContextProvider loggingContextProvider;
    private SemanticLayerFactory domainFactory;
    private ProfileAttributesServiceWrapper profileAttributesServiceWrapper;
    /**
     * Size of the pool created for each batch; Executors.newFixedThreadPool rejects values below 1
     * with IllegalArgumentException.
     */
    private int threadCount = 5;

    /**
     * False by default, so loadStagedDatasets does nothing until setEnabled(true) is called.
     */
    private boolean enabled;
    /**
     * Read and written only while holding this object's monitor; true while a batch is running.
     */
    private boolean staging;
    /**
     * Datasets whose parent folder carries this name are left out of each batch.
     */
    private String tempFolderName = "temp";

    private Scheduler scheduler;

    public Scheduler getScheduler() {
        return scheduler;
    }

    public void setScheduler(Scheduler scheduler) {
        this.scheduler = scheduler;
    }

    private static Logger log = LogManager.getLogger(DataDefinerStagingService.class);

    public int getThreadCount() {
        return threadCount;
    }

    public void setThreadCount(int threadCount) {
        this.threadCount = threadCount;
    }

    public ProfileAttributesServiceWrapper getProfileAttributesServiceWrapper() {
        return profileAttributesServiceWrapper;
    }

    public void setProfileAttributesServiceWrapper(ProfileAttributesServiceWrapper profileAttributesServiceWrapper) {
        this.profileAttributesServiceWrapper = profileAttributesServiceWrapper;
    }


    /**
     * Runs one full batch and blocks until every submitted dataset task has finished.
     */
    public void loadStagedDatasets() {
        if (!enabled)
            return;

        // The check and the set happen under one lock, so a concurrent caller returns at once
        // instead of starting a second batch.
        synchronized (this) {
            if (staging)
                return;
            staging = true;
        }
        // Lets the finally block revert the user only when it was actually switched.
        boolean superuserSet = false;
        try {
            //Get list of staged datasets, skipping those in temp folders
            final SearchFilter noTemp = new SearchFilter() {
                public void applyRestrictions(String type, ExecutionContext context, SearchCriteria criteria) {
                    // Uses the criteria's alias for the parent association and excludes rows whose
                    // parent name equals tempFolderName.
                    String alias = criteria.getAlias("parent", "p");
                    criteria.add(Restrictions.ne(alias + ".name", tempFolderName));
                }
            };

            //This is so we can work with Datasets in each folder
            securityContextProvider.setAuthenticatedUser(new TenantQualifiedName(null, "superuser").toString());
            superuserSet = true;
            SearchCriteriaFactory scf = searchCriteriaFactory.newFactory(DataDefinerUnit.class.getName());
            // Offset 0 and Integer.MAX_VALUE as limit request every matching resource in one list.
            List<ResourceLookup> ddList = repositoryService.getResources(adhocEngineService
                    .getRuntimeExecutionContext(), scf, Arrays.asList(noTemp), null, new BasicTransformerFactory(), 0, Integer.MAX_VALUE);

            // set prefetch minutes from tenant profile attribute
            ProfileAttribute pattribute = profileAttributesServiceWrapper.getAttribute("prefetchMinutes",
                    "TENANT", false);
            // When the attribute is absent, prefetchMinutes keeps its previous value, which is 0
            // unless the setter was used.
            if (pattribute != null) {
                // overwrite the prefetch minutes
                String preMinutes = pattribute.getAttrValue();
                // Newlines are removed before parsing; a value such as "30\n" becomes 30, while a
                // non-numeric value throws NumberFormatException, which the catch below prints,
                // and no dataset is staged in that run.
                preMinutes = preMinutes.replaceAll("\n", "");
                prefetchMinutes = Integer.parseInt(preMinutes);
                if (log.isDebugEnabled()) {
                    log.debug("prefetchMinutes read from user profile attribute: " + prefetchMinutes);
                }
            } else {
                if (log.isDebugEnabled()) {
                    log.debug("prefetchMinutes not found in user profile attribute");
                }
            }

            // A new pool is created for each batch and shut down below once its tasks end.
            ExecutorService executor = Executors.newFixedThreadPool(threadCount);

            for (ResourceLookup rl : ddList) {
                if (log.isDebugEnabled())
                    log.debug("calling thread" + rl.getURI());
                Runnable worker = new DataDefinerStagingThread(this, rl.getURI());
                // Tasks run asynchronously; this method waits for them below, so the staging
                // flag is not reset while tasks of this run are still running.
                executor.execute(worker);
            }
            // let submitted tasks finish, then release the pool threads
            executor.shutdown();
            executor.awaitTermination(Long.MAX_VALUE, TimeUnit.NANOSECONDS);
        } catch (Exception e) {
            // Failures are only printed; the finally block still reverts the user and clears the
            // staging flag.
            e.printStackTrace();
        } finally {
            if (superuserSet) {
                securityContextProvider.revertAuthenticatedUser();
            }
            synchronized (this) {
                staging = false;
            }
        }
    }

    /**
     * Resolves the internal path as the given user and reverts that user even when the transform
     * throws.
     */
    public String getFullPath(String uri, String username) {
        securityContextProvider.setAuthenticatedUser(username);
        try {
            return repositoryPathTransformer.toInternalPath(uri);
        } finally {
            securityContextProvider.revertAuthenticatedUser();
        }
    }

    /**
     * Written by loadStagedDatasets before tasks are submitted and passed by each task to
     * loadStagedDataSet.
     */
    private int prefetchMinutes;

    public int getPrefetchMinutes() {
        return prefetchMinutes;
    }

    public void setPrefetchMinutes(int prefetchMinutes) {
        this.prefetchMinutes = prefetchMinutes;
    }

    /**
     * Runs on pool threads, one call per dataset URI. The superuser set here is reverted by the
     * outer finally below.
     */
    public void loadStagedDataset(String uri) {
        securityContextProvider.setAuthenticatedUser(new TenantQualifiedName(null, "superuser").toString());
        try {
            DataDefinerUnit dd = (DataDefinerUnit) repositoryService.getResource(adhocEngineService
                    .getRuntimeExecutionContext(), uri);
            log.info("datasource URI passed : " + dd.getDataSource().getReferenceURI());

            AdhocTopicMetadata md = adhocMetadataFactory.getTopicMetadata(dd,
                    Locale.getDefault(), TimeZone.getDefault());
            DataStrategyControl dsc = md.getDataStrategyControl();

            // Datasets that are not staged, or have no staging user, are only looked up and
            // nothing is loaded.
            if (dsc.isStaged() && dsc.getStagingUser() != null) {
                if (log.isDebugEnabled()) {
                    log.debug("Staged domain topic: " + uri);
                    // The views using this topic are fetched only when debug logging is on.
                    for (ResourceLookup v : domainFactory.getViewsForStagedTopic(uri)) {
                        log.debug("  used by " + v.getPath());
                    }
                }

                boolean stagingUserSet = false;
                try {
                    // Pushed on top of the superuser and reverted in the inner finally, so each
                    // set is paired with exactly one revert.
                    securityContextProvider.setAuthenticatedUser(new TenantQualifiedName(dsc.getStagingTenant(), dsc.getStagingUser()).toString());
                    stagingUserSet = true;

                    // reload the resource and its metadata as the staging user
                    String userPath = repositoryPathTransformer.toExternalPath(dd.getURI());
                    dd = (DataDefinerUnit) repositoryService.getResource(adhocEngineService
                            .getRuntimeExecutionContext(), userPath);
                    md = adhocMetadataFactory.getTopicMetadata(dd, Locale.getDefault(), TimeZone.getDefault(), repositoryPathTransformer);

                    // The unwrapped strategy must be a DomainQueryDataStrategy for this cast to
                    // succeed.
                    DomainQueryDataStrategy dataStrategy = (DomainQueryDataStrategy) dataStrategyService.getUnwrappedDataStrategy(md, (String)null);

                    Map<String, Object> parameters = new HashMap<String, Object>();
                    parameters.put("datasourceURI", md.getDataSourceURI());

                    // An empty flat query is compiled, with only the datasource URI as parameter,
                    // to get the query whose dataset is loaded.
                    CompiledQuery compiledQuery = dataStrategy.compile(new AdhocFlatQuery(), parameters);
                    dataStrategy.loadStagedDataSet(compiledQuery, prefetchMinutes);
                } catch (Throwable e) {
                    log.warn("exception staging dataset", e);
                } finally {
                    if (stagingUserSet) {
                        securityContextProvider.revertAuthenticatedUser();
                    }
                }
            }
        } finally {
            securityContextProvider.revertAuthenticatedUser();
        }

        // Clears the logging context's events after each dataset; skipped if the outer try throws.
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

    public IAdhocMetadataFactory getAdhocMetadataFactory() {
        return adhocMetadataFactory;
    }

    public void setAdhocMetadataFactory(IAdhocMetadataFactory adhocMetadataFactory) {
        this.adhocMetadataFactory = adhocMetadataFactory;
    }

    public SecurityContextProvider getSecurityContextProvider() {
        return securityContextProvider;
    }

    public void setSecurityContextProvider(SecurityContextProvider securityContextProvider) {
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

    public void setRepositoryPathTransformer(RepositoryPathTransformer repositoryPathTransformer) {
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

    public void setLoggingContextProvider(LoggingContextProvider loggingContextProvider) {
        this.loggingContextProvider = loggingContextProvider;
    }

    public SemanticLayerFactory getDomainFactory() {
        return domainFactory;
    }

    public void setDomainFactory(SemanticLayerFactory domainFactory) {
        this.domainFactory = domainFactory;
    }

}
