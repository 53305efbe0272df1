/*
 * Holds profiling's global on/off flag and the collaborators that profiling services share.
 * enableProfiling and disableProfiling do not touch the flag: they write ji.profiling.enabled
 * through the properties management service, and the flag changes only when setProperty is called
 * on this adapter. The recorder and transaction manager are static, so all instances share them.
 * Each thread gets its own ProfilingServiceImpl, built from those two values the first time that
 * thread calls getProfilingService.
 */
package com.brirenex.ji.util.profiling.service;

import com.brirenex.jasperserver.api.common.properties.PropertiesManagementService;
import com.brirenex.jasperserver.api.common.properties.PropertyChangerAdapter;
import com.brirenex.ji.util.profiling.api.GlobalProfilingState;
import com.brirenex.ji.util.profiling.api.ProfilingService;

import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.transaction.support.AbstractPlatformTransactionManager;

public class GlobalProfilingStateImpl extends PropertyChangerAdapter implements
	GlobalProfilingState {

    static private final Log log = LogFactory.getLog(GlobalProfilingStateImpl.class);

    private static final String ENABLED_KEY = "ji.profiling.enabled";

    /**
     * Static, so setting it through any instance changes it for all of them, but services that
     * threads have already created keep the value they captured.
     */
    private static AbstractPlatformTransactionManager transactionManager;

    protected PropertiesManagementService propertiesManagementService;

    /**
     * Starts true, so profiling counts as enabled until setProperty receives a value.
     */
    boolean profilingEnabled = true;
    
    private static ProfilingRecorder recorder;

    private static ThreadLocal threadedProfilingService;
    
    private PropertiesManagementService propMan;

    /**
     * Only writes the property; isProfilingEnabled reports the change only after setProperty is
     * called with it.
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

    /**
     * Static and synchronized, so threads racing on their first call still create a single
     * ThreadLocal.
     */
    private static synchronized ThreadLocal getThreadedProfilingService() {
        if (threadedProfilingService == null) {
            threadedProfilingService = new ThreadLocal() {
                // Runs once per thread, on that thread's first get, and reads recorder and
                // transactionManager at that moment; later setter calls do not reach a service
                // already created.
                protected synchronized Object initialValue() {
                    ProfilingService profilingService = new ProfilingServiceImpl(recorder);
                    profilingService.setTransactionManager(transactionManager);
                    return profilingService ;
                }
            };
        }
        return threadedProfilingService;
    }

    public ProfilingService getProfilingService() {
        return (ProfilingService) (getThreadedProfilingService().get());
    }

    public PropertiesManagementService getPropertiesService() {
        return propertiesManagementService;
    }

    public void setTransactionManager(AbstractPlatformTransactionManager txManager) {
        transactionManager = txManager;
    }

	public PropertiesManagementService getPropertiesManagementService()
	{
		return propertiesManagementService;
	}

	public void setPropertiesManagementService(PropertiesManagementService propertiesManagementService)
	{
		this.propertiesManagementService = propertiesManagementService;		
	}

	public void setProperty(String key, String val)
	{
		// The key is ignored, so any key changes the flag; parseBoolean gives true only for "true"
		// in any letter case, and false for null or any other text.
		profilingEnabled = Boolean.parseBoolean(val);
	}

	public String getProperty(String key)
	{
		// Also ignores the key and always reports the enabled flag.
		return Boolean.toString(profilingEnabled);
	}

	public Map<String, String> getProperties()
	{
		Map<String, String> map = new LinkedHashMap<String, String>();
		
		map.put(ENABLED_KEY, getProperty(ENABLED_KEY));
		
		return map;
	}
	
	public boolean isInitialized()
	{
		// Because initialize does nothing, readiness depends only on the three setters having been
		// called.
		return (transactionManager!=null && propertiesManagementService!=null && recorder!= null);
	}
	
	public void initialize()
	{
	}

}
