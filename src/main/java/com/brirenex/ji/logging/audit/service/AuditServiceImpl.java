/*
 * Hibernate-backed store for audit events and report monitoring facts: it saves, imports, counts
 * and pages them, moves aged audit events into an archive table and later deletes aged archive
 * rows. Every write turns a client object into an entity by instantiating the class that
 * persistentClassFactory maps to the interface and calling copyFromClient on it. Reads turn
 * entities back through toClient with clientClassFactory. The save, archive and purge methods act
 * only when the license manager reports the audit feature and persistence is switched on, while
 * the import methods skip both checks.
 */
package com.brirenex.ji.logging.audit.service;

import com.brirenex.jasperserver.api.logging.audit.domain.AuditEvent;
import com.brirenex.jasperserver.api.logging.audit.domain.ReportMonitoringFact;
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
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

/**
 * Class-level default: a method without its own annotation joins a caller's transaction if there
 * is one and otherwise runs without one, read-only; each writing method overrides this.
 */
@Transactional(propagation = Propagation.SUPPORTS, readOnly = true)
public class AuditServiceImpl extends HibernateDaoImpl
        implements AuditService, PersistentObjectResolver {

    private static final Log log = LogFactory.getLog(AuditServiceImpl.class);

    /**
     * Starts false, so saveEvent, saveEvents, archiveAuditEvents and purgeAuditEvents all return
     * at once until setIsAuditPersistenceEnabled(true) is called.
     */
    private boolean isAuditPersistenceEnabled = false;
    private boolean isMonitoringEnabled = false;

    private ResourceFactory persistentClassFactory;
    private ResourceFactory clientClassFactory;

    /**
     * Both ages are counted in days; the default 0, or any negative value, turns off archiving or
     * purging respectively.
     */
    private int maxAuditEventAgeToArchive = 0;
    private int maxAuditEventAge = 0;

    /**
     * With required = false the context starts without a licenseManager bean; the save, archive
     * and purge guards consult it through isAuditLicensed.
     */
    @Autowired(required = false)
    @Qualifier("licenseManager")
    private LicenseManager licenseManager;

    public void setIsAuditPersistenceEnabled(boolean isAuditPersistenceEnabled) {
        this.isAuditPersistenceEnabled = isAuditPersistenceEnabled;
    }

    public void setIsMonitoringEnabled(boolean isMonitoringEnabled) {
        this.isMonitoringEnabled = isMonitoringEnabled;
    }

    public boolean isMonitoringEnabled() {
        return isMonitoringEnabled;
    }

    public void setPersistentClassFactory(ResourceFactory persistentClassFactory) {
        this.persistentClassFactory = persistentClassFactory;
    }

    public void setClientClassFactory(ResourceFactory clientClassFactory) {
        this.clientClassFactory = clientClassFactory;
    }

    public Object getPersistentObject(Object clientObject) {
        return null;
    }

    private boolean isAuditLicensed()
    {
        return licenseManager.isAuditFeatureSupported();
    }

    @Transactional(propagation = Propagation.REQUIRED, readOnly = false)
    public void saveEvent(LoggableEvent loggableEvent)
    {
        // Both conditions are checked before the event is touched, so an unlicensed or disabled
        // setup drops it without an error.
        if( !isAuditLicensed() || !isAuditPersistenceEnabled) return;
        AuditEvent auditEvent = (AuditEvent) loggableEvent;
        // A null event is ignored rather than saved; the cast above lets null through without
        // error.
        if (auditEvent != null) {
            AuditEvent repoAuditEvent = (AuditEvent)persistentClassFactory.newObject(
                    persistentClassFactory.getImplementationClass(AuditEvent.class));
            ((IdedObject)repoAuditEvent).copyFromClient(auditEvent, this);
            this.getHibernateTemplate().save(repoAuditEvent);
        }
    }

    @Transactional(propagation = Propagation.REQUIRED, readOnly = false)
    public void saveEvents(List<LoggableEvent> loggableEvents)
    {
        if( !isAuditLicensed() || !isAuditPersistenceEnabled) return;
        if (loggableEvents != null && !loggableEvents.isEmpty()) {
            // All events are converted before any is saved, so a failing cast or copyFromClient
            // stops the method before the first saveOrUpdate.
            List<AuditEvent> repoAuditEvents = new ArrayList<AuditEvent>();
            for(LoggableEvent loggableEvent : loggableEvents) {
                AuditEvent repoAuditEvent = (AuditEvent)persistentClassFactory.newObject(
                        persistentClassFactory.getImplementationClass(AuditEvent.class));
                AuditEvent auditEvent = (AuditEvent) loggableEvent;
                ((IdedObject)repoAuditEvent).copyFromClient(auditEvent, this);
                repoAuditEvents.add(repoAuditEvent);
            }
            for (AuditEvent repoAuditEvent : repoAuditEvents) {
                // Here saveOrUpdate is used instead of save, so Hibernate chooses between insert
                // and update from the entity's identifier state.
                this.getHibernateTemplate().saveOrUpdate(repoAuditEvent);
            }
        }
    }

    @Transactional(propagation = Propagation.REQUIRED, readOnly = false)
    public void importAuditEvent(AuditEvent auditEvent, boolean fromArchive) {
        // When fromArchive is true the archive entity is created directly, because
        // persistentClassFactory is asked only for the live AuditEvent class.
        AuditEvent repoAuditEvent =
            fromArchive
                ? new RepoAuditEventArchive()
                : (AuditEvent)persistentClassFactory.newObject(persistentClassFactory.getImplementationClass(AuditEvent.class));
        ((IdedObject)repoAuditEvent).copyFromClient(auditEvent, this);
        this.getHibernateTemplate().save(repoAuditEvent);
    }

    @Transactional(propagation = Propagation.REQUIRED, readOnly = false)
    public void importReportMonitoringFact(ReportMonitoringFact reportMonitoringFact) {
        ReportMonitoringFact repoReportMonitoringFact = (ReportMonitoringFact)persistentClassFactory.newObject(persistentClassFactory.getImplementationClass(ReportMonitoringFact.class));
        ((IdedObject)repoReportMonitoringFact).copyFromClient(reportMonitoringFact, this);
        this.getHibernateTemplate().save(repoReportMonitoringFact);
    }

    public int getAuditEventCount(boolean fromArchive) {
        // Uses the same archive-or-live choice as importAuditEvent, so for a given flag counts and
        // imports address the same entity.
        Class clazz = fromArchive
                ? RepoAuditEventArchive.class
                : persistentClassFactory.getImplementationClass(AuditEvent.class);
        DetachedCriteria criteria = DetachedCriteria.forClass(clazz);
        return getCountByCriteria(criteria);
    }

    private int getCountByCriteria(DetachedCriteria criteria) {
        // The row-count projection makes the query return a single Long. A null or empty result
        // list is read as 0, and intValue keeps only the low 32 bits of the count.
        criteria.setProjection(Projections.rowCount());
        List results = this.getHibernateTemplate().findByCriteria(criteria);
        Long rowCount = new Long(0);
        if (results != null && !results.isEmpty()) {
            rowCount = (Long)results.get(0);
        }
        return rowCount.intValue();
    }

    public int getReportMonitoringFactCount() {
        Class clazz = persistentClassFactory.getImplementationClass(ReportMonitoringFact.class);
        DetachedCriteria criteria = DetachedCriteria.forClass(clazz);
        return getCountByCriteria(criteria);
    }

    /**
     * Unchecked cast: each element must be an IdedObject whose toClient result is a T, or a
     * ClassCastException follows. Null or empty input returns the immutable Collections.emptyList,
     * so callers must not add to it.
     */
    private <T> List<T> convertToClientList(List entityList) {
        if (entityList != null && !entityList.isEmpty()) {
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
        Class clazz = fromArchive
                ? RepoAuditEventArchive.class
                : persistentClassFactory.getImplementationClass(AuditEvent.class);
        DetachedCriteria criteria = DetachedCriteria.forClass(clazz);
        // Ascending eventDate gives paging a defined order: with firstResult 20 and maxResults 10,
        // the call returns the 21st to 30th oldest events.
        criteria.addOrder(Order.asc("eventDate"));
        List results = this.getHibernateTemplate().findByCriteria(criteria, firstResult, maxResults);
        return convertToClientList(results);
    }

    public List<ReportMonitoringFact> getAllReportMonitoringFacts(int firstResult, int maxResults) {
        Class clazz = persistentClassFactory.getImplementationClass(ReportMonitoringFact.class);
        DetachedCriteria criteria = DetachedCriteria.forClass(clazz);
        criteria.addOrder(Order.asc("timeStamp"));
        List results = this.getHibernateTemplate().findByCriteria(criteria, firstResult, maxResults);
        return convertToClientList(results);
    }

    public void setMaxAuditEventAge(int days) {
        maxAuditEventAge = days;
    }

    public void setMaxAuditEventAgeToArchive(int maxAuditEventAgeToArchive) {
        this.maxAuditEventAgeToArchive = maxAuditEventAgeToArchive;
    }

    @Override
    @Transactional(propagation = Propagation.REQUIRES_NEW, readOnly = false)
    public void archiveAuditEvents() {
        if( !(isAuditLicensed() && isAuditPersistenceEnabled) ) {
            return;
        }
        if (maxAuditEventAgeToArchive > 0) {
            // now minus maxAuditEventAgeToArchive days
            Calendar cal = Calendar.getInstance();
            // With maxAuditEventAgeToArchive set to 30, the cutoff is the current moment moved
            // back 30 days, and only events whose eventDate is strictly before it are moved.
            cal.add(Calendar.DAY_OF_MONTH, -maxAuditEventAgeToArchive);
            Date last = cal.getTime();
            if (log.isDebugEnabled()) {
                log.debug("Archiving audit events older than "+last);
            }
            Class clazz = persistentClassFactory.getImplementationClass(AuditEvent.class);
            DetachedCriteria criteria = DetachedCriteria.forClass(clazz);
            criteria.add(Restrictions.lt("eventDate", last));
            List auditEventsToArchive = this.getHibernateTemplate().findByCriteria(criteria);
            if (auditEventsToArchive != null && !auditEventsToArchive.isEmpty()) {
                for (Object auditEventObj : auditEventsToArchive) {
                    RepoAuditEventArchive repoAuditEventArchive = new RepoAuditEventArchive();
                    // Each loaded live entity is passed as the source object. Because the copy is
                    // saved before the original is deleted, the event is present in at least one
                    // table at every step of this transaction.
                    repoAuditEventArchive.copyFromClient(auditEventObj, this);
                    this.getHibernateTemplate().save(repoAuditEventArchive);
                    this.getHibernateTemplate().delete(auditEventObj);
                }
            }
        }
    }

    @Override
    @Transactional(propagation = Propagation.REQUIRES_NEW, readOnly = false)
    public void purgeAuditEvents() {
        if( !(isAuditLicensed() && isAuditPersistenceEnabled) ) {
            return;
        }
        // Only archive rows are purged here; live events older than the cutoff stay until
        // archiveAuditEvents has moved them.
        if (maxAuditEventAge > 0) {
            // now minus maxAuditEventAge days
            Calendar cal = Calendar.getInstance();
            cal.add(Calendar.DAY_OF_MONTH, -maxAuditEventAge);
            Date last = cal.getTime();
            if (log.isDebugEnabled()) {
                log.debug("Purging audit events older than "+last);
            }
            // Archived properties are deleted first, chosen through their parent's id, so that no
            // property is left pointing at an archived event that the second statement removes;
            // both statements share one cutoff.
            String hql = "delete from RepoAuditEventPropertyArchive p where p.auditEvent.id in " +
                    " (select e.id from RepoAuditEventArchive e where e.eventDate < ?)";
            this.getHibernateTemplate().bulkUpdate(hql, new Object[] {last});
            hql = "delete from RepoAuditEventArchive e where e.eventDate < ?";
            this.getHibernateTemplate().bulkUpdate(hql, new Object[] {last});
        }
    }

}
