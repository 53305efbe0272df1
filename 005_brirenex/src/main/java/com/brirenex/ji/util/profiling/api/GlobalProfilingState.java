/*
 * Declares the shared profiling state: a one-time initialize step that isInitialized reports on, a
 * switch to turn profiling on or off and query it, and access to the recorder, repository,
 * properties service, transaction manager and ProfilingService that profiling code uses.
 */
package com.brirenex.ji.util.profiling.api;

import com.brirenex.jasperserver.api.metadata.common.service.RepositoryService;
import com.brirenex.ji.util.profiling.service.ProfilingRecorder;
import com.brirenex.ji.util.properties.api.PropertiesManagementService;

import org.springframework.transaction.support.AbstractPlatformTransactionManager;

public interface GlobalProfilingState {

  boolean isInitialized();

  void initialize();

  void enableProfiling();

  void disableProfiling();

  boolean isProfilingEnabled();

  ProfilingRecorder getProfilingRecorder();

  void setProfilingRecorder( ProfilingRecorder profilingRecorder );

  RepositoryService getRepositoryService();

  void setRepositoryService( RepositoryService repositoryService );

  PropertiesManagementService getPropertiesService();

  ProfilingService getProfilingService();

  void setTransactionManager( AbstractPlatformTransactionManager transactionManager );
}
