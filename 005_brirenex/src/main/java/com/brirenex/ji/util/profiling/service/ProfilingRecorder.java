/*
 * Hibernate DAO that writes a batch of ProfilingRecord objects inside a write callback and flushes
 * the session, so the statements are sent before record returns.
 */
package com.brirenex.ji.util.profiling.service;

import com.brirenex.jasperserver.api.metadata.common.service.impl.HibernateDaoImpl;
import com.brirenex.ji.util.profiling.domain.repo.ProfilingRecord;

import java.util.List;

public class ProfilingRecorder extends HibernateDaoImpl {

  protected void record( final List<ProfilingRecord> records ) {
    executeWriteCallback( new DaoCallback() {
      public Object execute() {
        getHibernateTemplate().saveOrUpdateAll( records );
        getHibernateTemplate().flush();
        return records;
      }
    } );
  }
}
