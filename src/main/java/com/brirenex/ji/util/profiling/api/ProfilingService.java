/*
 * Contract for timing nested regions: each enter must be matched by an exit, which in
 * ProfilingServiceImpl returns the region's duration in milliseconds.
 */
package com.brirenex.ji.util.profiling.api;

import org.springframework.transaction.support.AbstractPlatformTransactionManager;

public interface ProfilingService {

  void enterProfilingRegion( ProfilingType type, String matchText );

  long exitProfilingRegion( ProfilingResult exitStatus );

  void saveProfilingData();

  void setTransactionManager( AbstractPlatformTransactionManager transactionManager );
}
