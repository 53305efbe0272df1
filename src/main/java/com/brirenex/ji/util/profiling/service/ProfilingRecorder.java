/*
 * Saves a batch of ProfilingRecords through the Hibernate session bound to the current
 * transaction, joining a caller's transaction if one exists and otherwise starting one.
 */
package com.brirenex.ji.util.profiling.service;

import com.brirenex.jasperserver.api.metadata.common.service.impl.HibernateDaoImpl;
import com.brirenex.ji.util.profiling.domain.repo.ProfilingRecord;

import java.util.List;

import org.hibernate.Session;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

@Transactional
public class ProfilingRecorder extends HibernateDaoImpl 
{
    @Transactional(propagation = Propagation.REQUIRED)
    protected void record(final List<ProfilingRecord> records) {
        executeWriteCallback(new DaoCallback() {
            public Object execute() {
                Session session = getSessionFactory().getCurrentSession();
                int i = 0;
                for (ProfilingRecord record : records) {
                    session.saveOrUpdate(record);
		    // Flush a batch of inserts and release memory
		    if ( ++i % 100 == 0 ) {
			// Every 100 saves, flush writes the pending inserts and clear empties the session
			// cache so it does not keep growing; with 250 records the flushes happen after 100 and
			// 200 saves.
			session.flush();
			session.clear();
		    }
                }
		// Writes the last partial batch, for example the final 50 of 250 records.
		session.flush();
                return records;
            }
        });
    }
}
