/*
 * Turns client audit events into Hibernate entities and stores them, reads them back in pages as
 * client objects, and moves or deletes old rows by age. Each write method first checks
 * LicenseManager.isAuditFeatureSupported and returns silently when it is false. New rows and
 * main-table queries use the class from persistentClassFactory, while archive access always uses
 * RepoAuditEventArchive. The two day-based age settings drive archiveAuditEvents and
 * purgeAuditEvents, and a value of zero or below turns its job off. Class-level transactions are
 * read-only and join an existing one if present; the write methods override this.
 */
package com.brirenex.ji.logging.audit.service;

import com.brirenex.jasperserver.api.logging.audit.domain.AuditEvent;
import com.brirenex.jasperserver.api.logging.context.LoggableEvent;
import com.brirenex.jasperserver.api.metadata.common.domain.impl.IdedObject;
import com.brirenex.jasperserver.api.metadata.common.service.ResourceFactory;
import com.brirenex.jasperserver.api.metadata.common.service.impl.HibernateDaoImpl;
import com.brirenex.jasperserver.api.metadata.common.service.impl.hibernate.PersistentObjectResolver;
import com.brirenex.ji.license.LicenseManager;
import com.brirenex.ji.logging.audit.domain.hibernate.RepoAuditEventArchive;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Restrictions;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

/**
 * Implementation is responsible for converting loggable events to repo objects and storing them in DB
 */
@Transactional(propagation= Propagation.SUPPORTS,readOnly=true)
public class AuditServiceImpl extends HibernateDaoImpl implements AuditService, PersistentObjectResolver {

    private final static Log log = LogFactory.getLog(AuditServiceImpl.class);

    /**
     * Maps the AuditEvent interface to the entity class used for new rows and for main-table
     * queries.
     */
    private ResourceFactory persistentClassFactory;
    /**
     * Builds the client objects returned by read methods through each entity's toClient.
     */
    private ResourceFactory clientClassFactory;

    /**
     * Days an event stays in the main table before archiveAuditEvents moves it; 0 disables
     * archiving.
     */
    private int maxAuditEventAgeToArchive = 0;
    /**
     * Days an archived event is kept before purgeAuditEvents deletes it; 0 disables purging.
     */
    private int maxAuditEventAge = 0;

    public void setPersistentClassFactory(ResourceFactory persistentClassFactory) {
        this.persistentClassFactory = persistentClassFactory;
    }

    public void setClientClassFactory(ResourceFactory clientClassFactory) {
        this.clientClassFactory = clientClassFactory;
    }

    /**
     * Resolver passed to every copyFromClient call in this class; it returns null for any input.
     */
    public Object getPersistentObject(Object clientObject) {
        return null;
    }

    /**
     * Needs a writable transaction, overriding the read-only class default.
     */
    @Transactional(propagation= Propagation.REQUIRED,readOnly=false)
    public void saveEvent(LoggableEvent loggableEvent) {
        if (!LicenseManager.isAuditFeatureSupported()){
            // no valid professional JRS license
            return;
        }

        AuditEvent auditEvent = (AuditEvent) loggableEvent;
        // A null event is skipped without error.
        if (auditEvent != null) {
            // A fresh entity is filled from the client event, with this service passed as the
            // resolver.
            AuditEvent repoAuditEvent = (AuditEvent) persistentClassFactory.newObject(
                    persistentClassFactory.getImplementationClass(AuditEvent.class));
            ((IdedObject) repoAuditEvent).copyFromClient(auditEvent, this);

            getHibernateTemplate().save(repoAuditEvent);
        }
    }

    @Transactional(propagation= Propagation.REQUIRED,readOnly=false)
    public void saveEvents(List<LoggableEvent> loggableEvents) {
        if (!LicenseManager.isAuditFeatureSupported()){
            // no valid professional JRS license
            return;
        }

        // A null or empty list does nothing. Otherwise every event is converted first, and all of
        // them go to Hibernate in one saveOrUpdateAll call.
        if (loggableEvents != null && !loggableEvents.isEmpty()) {
            List<AuditEvent> repoAuditEvents = new ArrayList<AuditEvent>();
            for (LoggableEvent loggableEvent : loggableEvents) {
                AuditEvent repoAuditEvent = (AuditEvent) persistentClassFactory.newObject(
                        persistentClassFactory.getImplementationClass(AuditEvent.class));
                AuditEvent auditEvent = (AuditEvent) loggableEvent;
                ((IdedObject) repoAuditEvent).copyFromClient(auditEvent, this);
                repoAuditEvents.add(repoAuditEvent);
            }

            getHibernateTemplate().saveOrUpdateAll(repoAuditEvents);
        }
    }


    @Transactional(propagation= Propagation.REQUIRED,readOnly=false)
    public void saveAuditEvent(AuditEvent auditEvent, boolean fromArchive) {
        if (!LicenseManager.isAuditFeatureSupported()){
            // no valid professional JRS license
            return;
        }

        // When fromArchive is true, the event is written straight into the archive table instead
        // of the main one.
        AuditEvent repoAuditEvent = fromArchive ? new RepoAuditEventArchive() :
                (AuditEvent) persistentClassFactory.newObject(persistentClassFactory.getImplementationClass(AuditEvent.class));
        ((IdedObject) repoAuditEvent).copyFromClient(auditEvent, this);
        getHibernateTemplate().save(repoAuditEvent);
    }

    public int getAuditEventCount(boolean fromArchive) {
        Class clazz = fromArchive ? RepoAuditEventArchive.class : persistentClassFactory.getImplementationClass(AuditEvent.class);

        DetachedCriteria criteria = DetachedCriteria.forClass(clazz);
        criteria.setProjection(Projections.rowCount());
        // The row-count projection yields one row whose only element is the count, cast here to
        // Integer.
        return (Integer) getHibernateTemplate().findByCriteria(criteria).get(0);
    }

    /**
     * Null or empty input returns an immutable empty list. Otherwise each entity converts itself
     * with clientClassFactory, keeping the query's order.
     */
    private <T> List<T> covertToClientList(List entityList){
        if (entityList!=null && !entityList.isEmpty()){
            List<T> clientList = new ArrayList<T>(entityList.size());

            for (Object repoEntity : entityList) {
                T clientEntity = (T)((IdedObject)repoEntity).toClient(clientClassFactory);
                clientList.add(clientEntity);
            }

            return clientList;
        } else {
            return Collections.emptyList();
        }
    }


    public List<AuditEvent> getAllAuditEvents(int firstResult, int maxResults, boolean fromArchive) {
        Class clazz = fromArchive ? RepoAuditEventArchive.class : persistentClassFactory.getImplementationClass(AuditEvent.class);

        DetachedCriteria criteria = DetachedCriteria.forClass(clazz);
        // Oldest events come first. firstResult and maxResults are passed to the query as the page
        // offset and size.
        criteria.addOrder(Order.asc("eventDate"));
        List results = getHibernateTemplate().findByCriteria(criteria,firstResult, maxResults);
        return covertToClientList(results);
    }

    public void setMaxAuditEventAge(int days) {
        maxAuditEventAge = days;
    }

    public void setMaxAuditEventAgeToArchive(int maxAuditEventAgeToArchive) {
        this.maxAuditEventAgeToArchive = maxAuditEventAgeToArchive;
    }

    /**
     * Archives audit events from main audit table to archive table
     */
    @Transactional(propagation=Propagation.REQUIRES_NEW)
    public void archiveAuditEvents() {
        if (!LicenseManager.isAuditFeatureSupported()){
            // no valid professional JRS license
            return;
        }

        // Example: with 30, the cutoff is now minus 30 days, and events dated strictly before that
        // moment are moved.
        if (maxAuditEventAgeToArchive>0){
            Calendar cal = Calendar.getInstance();
            cal.add(Calendar.DATE,-(maxAuditEventAgeToArchive));
            final Date last = cal.getTime();

            if (log.isDebugEnabled()) {
                log.debug("Archiving audit events older than "+last);
            }

            Class clazz = persistentClassFactory.getImplementationClass(AuditEvent.class);
            DetachedCriteria criteria = DetachedCriteria.forClass(clazz);
            criteria.add(Restrictions.lt("eventDate",last));

            final List auditEventsToArchive =  getHibernateTemplate().findByCriteria(criteria);

            // TODO postprocess of saved events to ensure everything is saved OK
            if (auditEventsToArchive != null && !auditEventsToArchive.isEmpty()) {

                // Each event is copied into a new archive entity and saved before the original is
                // deleted. The whole loop runs in its own new transaction, so it commits or rolls
                // back apart from any caller's transaction.
                for (Object auditEventObj : auditEventsToArchive) {
                    RepoAuditEventArchive repoAuditEventArchive = new RepoAuditEventArchive();
                    repoAuditEventArchive.copyFromClient(auditEventObj, this);
                    getHibernateTemplate().save(repoAuditEventArchive);
                    getHibernateTemplate().delete(auditEventObj);
                }
            }
        }

    }

    /**
     * Purges old events from the archive table
     * TODO Archive first, then purge?
     */
    @Transactional(propagation=Propagation.REQUIRES_NEW)
    public void purgeAuditEvents() {
        if (!LicenseManager.isAuditFeatureSupported()){
            // no valid professional JRS license
            return;
        }

        // Only archived rows are purged; the main table is handled by archiveAuditEvents.
        if (maxAuditEventAge>0){
            Calendar cal = Calendar.getInstance();
            cal.add(Calendar.DATE,-(maxAuditEventAge));
            final Date last = cal.getTime();

            if (log.isDebugEnabled()) {
                log.debug("Purging audit events older than "+last);
            }

            // Properties must be deleted first because their subquery finds events by date in the
            // archive table. If the events were deleted first, that subquery would return nothing
            // and the properties would remain.
            String hql = "delete from RepoAuditEventPropertyArchive p" +
                        " where p.auditEvent.id in " +
                        " (select e.id from RepoAuditEventArchive e where e.eventDate < ?)";
            getHibernateTemplate().bulkUpdate(hql, last);
            // Uses the same cutoff as the property delete, so both remove rows for the same set of
            // events.
            getHibernateTemplate().bulkUpdate("delete from RepoAuditEventArchive e where e.eventDate < ?", last);
        }
    }
}
