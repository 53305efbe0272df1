/*
 * Holds the global profiling switch and hands each thread its own profiling service. The enable
 * and disable methods write a property through the properties management service, while the local
 * flag changes only when setProperty is called. The recorder and transaction manager are static,
 * so setting them on any instance affects all of them. They are read when a thread's profiling
 * service is first created.
 */
package com.brirenex.ji.util.profiling.service;

import com.brirenex.jasperserver.api.common.properties.PropertiesManagementService;
import com.brirenex.jasperserver.api.common.properties.PropertyChangerAdapter;
import com.brirenex.jasperserver.api.metadata.common.service.RepositoryService;
import com.brirenex.jasperserver.api.metadata.user.service.impl.ExternalUserService;
import com.brirenex.ji.util.profiling.api.GlobalProfilingState;
import com.brirenex.ji.util.profiling.api.ProfilingService;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.transaction.support.AbstractPlatformTransactionManager;

public class GlobalProfilingStateImpl extends PropertyChangerAdapter implements
        GlobalProfilingState, InitializingBean {
    private static final Log log = LogFactory.getLog(GlobalProfilingStateImpl.class);
    private static final String ENABLED_KEY ="ji.profiling.enabled";
    private static final String ENABLED_DEFAULT ="true";
    /**
     * Static and shared by all instances; captured by each per-thread profiling service when that
     * service is built.
     */
    private static AbstractPlatformTransactionManager transactionManager;
    protected PropertiesManagementService  propertiesManagementService;
    /**
     * Starts as true and is changed only through setProperty.
     */
    boolean profilingEnabled = true;
    private ExternalUserService externalUserService;
    /**
     * Static: the setter on any instance replaces the recorder that every instance returns and
     * that new per-thread services use.
     */
    private static ProfilingRecorder recorder;
    private RepositoryService repository;
    private static ThreadLocal threadedProfilingService;
    private PropertiesManagementService propMan;

    public void afterPropertiesSet() throws Exception {
    }

    public void setExternalUserService(ExternalUserService externalUserService) {
        this.externalUserService = externalUserService;
    }

    /**
     * Writes the property rather than the flag, so isProfilingEnabled reflects the change only
     * after setProperty is called.
     */
    public void enableProfiling() {
        getPropertiesManagementService().setProperty(ENABLED_KEY, "true");
    }

    public void disableProfiling() {
        getPropertiesManagementService().setProperty(ENABLED_KEY, "false");
    }

    public boolean isProfilingEnabled() {
        return profilingEnabled;
    }

    public ProfilingRecorder getProfilingRecorder() {
        return recorder;
    }

    public void setProfilingRecorder(ProfilingRecorder profilingRecorder) {
        recorder = profilingRecorder;
    }

    public void initialize() {
    }

    public RepositoryService getRepositoryService() {
        return repository;
    }

    public void setRepositoryService(RepositoryService repositoryService) {
        this.repository = repositoryService;
    }

    // each thread gets its own profiling service instance
    private static synchronized ThreadLocal getThreadedProfilingService() {
        if (threadedProfilingService == null) {
            threadedProfilingService = new ThreadLocal() {
                protected synchronized Object initialValue() {
                    ProfilingService profilingService = new ProfilingServiceImpl(recorder);
                    
                    profilingService.setTransactionManager(transactionManager);
                    return profilingService;
                }
            };
        }
        return threadedProfilingService;
    }

    /**
     * Repeated calls on the same thread return the same instance; different threads get different
     * ones.
     */
    public ProfilingService getProfilingService() {
        return (ProfilingService) getThreadedProfilingService().get();
    }

    public PropertiesManagementService getPropertiesService() {
        return propertiesManagementService;
    }

    public void setTransactionManager(AbstractPlatformTransactionManager transactionManager) {
        GlobalProfilingStateImpl.transactionManager = transactionManager;
    }

    public PropertiesManagementService getPropertiesManagementService() {
        return propertiesManagementService;
    }

    public void setPropertiesManagementService(
            PropertiesManagementService propertiesManagementService) {
        this.propertiesManagementService = propertiesManagementService;
    }

    /**
     * The key is ignored. Only a case-insensitive "true" enables profiling; null or any other text
     * disables it.
     */
    public void setProperty(String key, String val) {
        profilingEnabled = Boolean.parseBoolean(val);
   }

    /**
     * The key is ignored; the answer is always the current flag as "true" or "false".
     */
    public String getProperty(String key) {
        return Boolean.toString(profilingEnabled);
     }

    /**
     * The repository service is not part of this check; the static transaction manager and
     * recorder count even if they were set through another instance.
     */
    public boolean isInitialized() {
        return (transactionManager != null
            && propertiesManagementService != null
            && externalUserService != null
            && recorder != null);
    }
}
