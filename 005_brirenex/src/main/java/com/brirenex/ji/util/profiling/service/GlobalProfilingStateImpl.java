/*
 * Keeps the application-wide profiling switch in a repository-backed properties store and gives
 * each thread its own ProfilingServiceImpl. On the first context refresh, onApplicationEvent logs
 * in a synthetic administrator, runs initialize in a new transaction to load the properties and
 * write a default enabled flag, then clears the security context. The enable, disable and query
 * methods act on the stored flag only after initialize has created the properties service. The
 * recorder and transaction manager are static, so every instance and every per-thread profiling
 * service shares them.
 */
package com.brirenex.ji.util.profiling.service;

import com.brirenex.jasperserver.api.metadata.common.service.RepositoryService;
import com.brirenex.jasperserver.api.metadata.user.domain.Role;
import com.brirenex.jasperserver.api.metadata.user.domain.User;
import com.brirenex.jasperserver.api.metadata.user.domain.client.RoleImpl;
import com.brirenex.jasperserver.api.metadata.user.domain.client.UserImpl;
import com.brirenex.jasperserver.api.metadata.user.service.impl.ExternalUserService;
import com.brirenex.ji.util.profiling.api.GlobalProfilingState;
import com.brirenex.ji.util.profiling.api.ProfilingService;
import com.brirenex.ji.util.properties.api.PropertiesManagementService;
import com.brirenex.ji.util.properties.service.PropertiesManagementServiceImpl;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.context.ApplicationListener;
import org.springframework.context.event.ContextRefreshedEvent;
import org.springframework.security.context.SecurityContextHolder;
import org.springframework.transaction.TransactionDefinition;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.AbstractPlatformTransactionManager;
import org.springframework.transaction.support.TransactionCallback;
import org.springframework.transaction.support.TransactionTemplate;

public class GlobalProfilingStateImpl implements GlobalProfilingState, InitializingBean, ApplicationListener<ContextRefreshedEvent> {

  private static final Log log = LogFactory.getLog(GlobalProfilingStateImpl.class);

  private static final String ENABLED_KEY = "ji.profiling.enabled";
  private static final String ENABLED_DEFAULT = "true";

  /**
   * Static: setting it through any instance replaces it for all, and per-thread services read it
   * when they are created.
   */
  private static AbstractPlatformTransactionManager transactionManager;

  private ExternalUserService externalUserService;

  private static ProfilingRecorder recorder;

  private RepositoryService repository;
  /**
   * Created lazily once; each thread then gets a separate ProfilingServiceImpl with its own region
   * stacks.
   */
  private static ThreadLocal threadedProfilingService;
  private PropertiesManagementServiceImpl propMan;

  public void afterPropertiesSet() throws Exception {
  }

  /**
   * Runs on every context refresh, but the isInitialized guard lets only the first one do work.
   * The template uses the static transactionManager, so setTransactionManager must have been
   * called first; REQUIRES_NEW keeps the property writes in their own transaction.
   */
  public void onApplicationEvent(final ContextRefreshedEvent event) {
    if (!isInitialized()) {
      if (log.isDebugEnabled()) {
        log.info("initializing GlobalProfilingStateImpl");
      }
      // The repository calls inside initialize run with this user's administrator and superuser
      // roles; the context is cleared again afterwards.
      authenticateUser();
      TransactionTemplate txTemplate = new TransactionTemplate(transactionManager);
      txTemplate.setPropagationBehavior(TransactionDefinition.PROPAGATION_REQUIRES_NEW);
      txTemplate.execute(new TransactionCallback<Object>() {
        public Object doInTransaction(TransactionStatus status) {
          initialize();
          return null;
        }
      });
      unauthenticateUser();
    }
  }

  public void setExternalUserService ( ExternalUserService externalUserService )
  {
    this.externalUserService = externalUserService;
  }

  /**
   * Initialization is marked only by propMan having been created in initialize.
   */
  public boolean isInitialized() {
    if (propMan != null) {
      return true;
    }
    return false;
  }

      private void authenticateUser () {
        User user = new UserImpl();
        user.setUsername("GlobalProfilingInitializer");

        Role adminRole = new RoleImpl();
        adminRole.setRoleName("ROLE_ADMINISTRATOR");

        Role superRole = new RoleImpl();
        superRole.setRoleName("ROLE_SUPERUSER");

        user.addRole(adminRole);
        user.addRole(superRole);

        externalUserService.makeUserLoggedIn(user);
      }

      private void unauthenticateUser () {
        SecurityContextHolder.getContext().setAuthentication(null);
      }

  /**
   * Builds a new properties service over the repository on each call. The default "true" is
   * written only when the key is missing, so a stored "false" survives restarts.
   */
  public void initialize() {
    propMan = new PropertiesManagementServiceImpl();
    propMan.setRepository(repository);
    propMan.initialize();
    if (propMan.getProperty(ENABLED_KEY) == null) {
      propMan.setProperty(ENABLED_KEY, ENABLED_DEFAULT);
      propMan.saveProperties();
    }
  }

  /**
   * Before initialize this only logs a warning; afterwards the flag is written and saved at once.
   */
  public void enableProfiling() {
    if (propMan == null) {
      log.warn("GlobalProfilingStateImpl.enableProfiling() called before initialize()");
    }
    else {
      propMan.setProperty(ENABLED_KEY, "true");
      propMan.saveProperties();
    }
  }

  public void disableProfiling() {
    if (propMan == null) {
      log.warn("GlobalProfilingStateImpl.disableProfiling() called before initialize()");
    }
    else {
      propMan.setProperty(ENABLED_KEY, "false");
      propMan.saveProperties();
    }
  }

  /**
   * Only the exact string "true" counts; a missing service, a missing key or any other value such
   * as "TRUE" reads as disabled.
   */
  public boolean isProfilingEnabled() {
    if (propMan != null && "true".equals(propMan.getProperty(ENABLED_KEY))) {
      return true;
    }
    return false;
  }

  public ProfilingRecorder getProfilingRecorder() {
    return recorder;
  }

  public void setProfilingRecorder(ProfilingRecorder profilingRecorder) {
    recorder = profilingRecorder;
  }

  public RepositoryService getRepositoryService() {
    return repository;
  }

  public void setRepositoryService(RepositoryService repositoryService) {
    repository = repositoryService;
  }

  /**
   * Synchronized so that concurrent first callers create a single ThreadLocal. initialValue
   * captures recorder and transactionManager as they stand at each thread's first get; later
   * setter calls do not reach services already created.
   */
  private static synchronized ThreadLocal getThreadedProfilingService() {
    if (threadedProfilingService == null) {
      threadedProfilingService = new ThreadLocal() {
        @Override
        protected synchronized Object initialValue() {
          ProfilingService profilingService = new ProfilingServiceImpl(recorder);
          profilingService.setTransactionManager(transactionManager);
          return profilingService;
        }
      };
    }
    return threadedProfilingService;
  }

  public ProfilingService getProfilingService() {
    return (ProfilingService) getThreadedProfilingService().get();
  }

  public PropertiesManagementService getPropertiesService() {
    return propMan;
  }

  public void setTransactionManager(AbstractPlatformTransactionManager transactionManager) {
    GlobalProfilingStateImpl.transactionManager = transactionManager;
  }
}
