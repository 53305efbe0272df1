/*
 * Copies audit data from the repository DB into the audit DB through two pairs of collaborators:
 * an AuditService and a HibernateTemplate for each database. Count methods query either side, and
 * each transfer method reads one page from the repository side, writes its rows to the audit DB
 * one by one, and returns that page. Every field is dereferenced without a null check, so each
 * setter must run before any method that uses its field.
 */
package com.brirenex.ji.logging.audit.service;

import com.brirenex.jasperserver.api.logging.access.domain.AccessEvent;
import com.brirenex.jasperserver.api.logging.audit.domain.AuditEvent;
import com.brirenex.jasperserver.api.logging.audit.domain.ReportMonitoringFact;

import java.util.List;

import org.hibernate.ReplicationMode;
import org.hibernate.SessionFactory;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Projections;
import org.springframework.orm.hibernate3.HibernateTemplate;

/**
 * Audit events and report monitoring facts are read through the repository DB's audit service and
 * imported through the audit DB's one, in the order that service pages them. Access events are read
 * and replicated as mapped, in id order.
 */
public class AuditAccessTransferServiceImpl implements AuditAccessTransferService {

    /**
     * Repository DB service; used for reading counts and pages.
     */
    private AuditService auditService;
    /**
     * Audit DB service; receives the imported rows and answers the audit DB counts.
     */
    private AuditService auditDBAuditService;
    private HibernateTemplate hibernateTemplate;
    private HibernateTemplate auditDBHibernateTemplate;

    public void setAuditService(AuditService auditService) {
        this.auditService = auditService;
    }

    public void setAuditDBAuditService(AuditService auditDBAuditService) {
        this.auditDBAuditService = auditDBAuditService;
    }

    /**
     * Each call wraps the factory in a new template and replaces the previous one.
     */
    public void setSessionFactory(SessionFactory sessionFactory) {
        this.hibernateTemplate = new HibernateTemplate(sessionFactory);
    }

    public void setAuditDBSessionFactory(SessionFactory auditDBSessionFactory) {
        this.auditDBHibernateTemplate = new HibernateTemplate(auditDBSessionFactory);
    }

    private int getAccessEventsCount(HibernateTemplate template) {
        // A rowCount projection yields one Long; an empty result counts as 0, and intValue wraps
        // counts above Integer.MAX_VALUE.
        List results = template.findByCriteria(DetachedCriteria.forClass(AccessEvent.class).setProjection(Projections.rowCount()));
        return results.isEmpty() ? 0 : ((Long) results.get(0)).intValue();
    }

    public int getAccessEventsCount() {
        return getAccessEventsCount(hibernateTemplate);
    }

    public int getAccessEventsCountFromAuditDB() {
        return getAccessEventsCount(auditDBHibernateTemplate);
    }

    public int getAuditEventCount(boolean fromArchive) {
        return auditService.getAuditEventCount(fromArchive);
    }

    public int getAuditEventCountFromAuditDB(boolean fromArchive) {
        return auditDBAuditService.getAuditEventCount(fromArchive);
    }

    public int getReportMonitoringFactCount() {
        return auditService.getReportMonitoringFactCount();
    }

    public int getReportMonitoringFactCountFromAuditDB() {
        return auditDBAuditService.getReportMonitoringFactCount();
    }

    public List<AccessEvent> transferAllAccessEvents(int firstResult, int maxResults) {
        // Ascending id order keeps pages stable, so calls with firstResult 0, 100, 200 and
        // maxResults 100 read distinct rows.
        List<AccessEvent> accessEvents = (List<AccessEvent>) hibernateTemplate.findByCriteria(
                DetachedCriteria.forClass(AccessEvent.class).addOrder(Order.asc("id")), firstResult, maxResults);
        for (AccessEvent accessEvent : accessEvents) {
            // ReplicationMode.IGNORE keeps the source id and leaves an existing audit DB row with
            // that id unchanged, so transferring the same page twice adds nothing.
            auditDBHibernateTemplate.replicate(accessEvent, ReplicationMode.IGNORE);
        }
        return accessEvents;
    }

    public List<AuditEvent> transferAllAuditEvents(int firstResult, int maxResults, boolean fromArchive) {
        // Unlike access events, each event is imported as a new row, so a page transferred twice
        // is stored twice.
        List<AuditEvent> auditEvents = auditService.getAllAuditEvents(firstResult, maxResults, fromArchive);
        for (AuditEvent auditEvent : auditEvents) {
            // The same fromArchive flag is passed on, so archived events land in the archive table
            // of the audit DB.
            auditDBAuditService.importAuditEvent(auditEvent, fromArchive);
        }
        return auditEvents;
    }

    public List<ReportMonitoringFact> transferAllReportMonitoringFacts(int firstResult, int maxResults) {
        // Pages come in timeStamp order from the repository service; each fact is saved as a new
        // row in the audit DB.
        List<ReportMonitoringFact> facts = auditService.getAllReportMonitoringFacts(firstResult, maxResults);
        for (ReportMonitoringFact fact : facts) {
            auditDBAuditService.importReportMonitoringFact(fact);
        }
        return facts;
    }
}
