/*
 * Contract for process-wide profiling state: an on/off switch, the shared recorder that persists
 * results, the transaction manager handed on to profiling services, the properties service, and
 * access to a ProfilingService that callers use to time their work.
 */
package com.brirenex.ji.util.profiling.api;

import com.brirenex.jasperserver.api.common.properties.PropertiesManagementService;
import com.brirenex.ji.util.profiling.service.ProfilingRecorder;

import org.springframework.transaction.support.AbstractPlatformTransactionManager;

public interface GlobalProfilingState {
    public boolean isInitialized();

    public void initialize();

    public void enableProfiling();

    public void disableProfiling();

    public boolean isProfilingEnabled();

    public ProfilingRecorder getProfilingRecorder();

    public void setProfilingRecorder(ProfilingRecorder profilingRecorder);
    
    public PropertiesManagementService getPropertiesService();

    public ProfilingService getProfilingService();

    public void setTransactionManager(AbstractPlatformTransactionManager txManager);

}
