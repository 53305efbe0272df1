/*
 * Turns each audit event into a RepoReportMonitoringFact and saves it through Hibernate, but only
 * when the audit service reports monitoring as enabled. onSave fills the fact first with
 * dimensions (date parts, user, organization, context, type, report URI, ad hoc action) and then
 * with summed timing facts, before any session is opened. Each save gets its own session and
 * transaction. A HibernateException rolls the transaction back and is rethrown as a JSException
 * carrying only its message. The session is closed in every case, and a successful save returns
 * true.
 */
package com.brirenex.ji.logging.audit.custom;

import com.brirenex.jasperserver.api.JSException;
import com.brirenex.jasperserver.api.logging.audit.domain.AuditEvent;
import com.brirenex.jasperserver.api.logging.audit.domain.AuditEventProperty;
import com.brirenex.ji.logging.audit.domain.hibernate.RepoReportMonitoringFact;
import com.brirenex.ji.logging.audit.service.AuditService;
import com.brirenex.ji.logging.audit.util.ConverterUtil;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Set;

import org.hibernate.HibernateException;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.Transaction;
import org.springframework.util.StringUtils;

public class ReportMonitoringAuditEventListener implements AuditEventListener {

    protected AuditService auditService;
    protected SessionFactory sessionFactory;

    public void setAuditService(AuditService auditService) {
        this.auditService = auditService;
    }

    public void setSessionFactory(SessionFactory sessionFactory) {
        this.sessionFactory = sessionFactory;
    }

    /**
     * Uses a GregorianCalendar in the JVM's default time zone; Calendar.MONTH counts from zero, so
     * a March date is stored as month 3.
     */
    protected void etlDateAndTime(AuditEvent auditEvent, RepoReportMonitoringFact reportMonitoringFact){
        Date eventDate = auditEvent.getEventDate();
        GregorianCalendar calendar = new GregorianCalendar();
        calendar.setTime(eventDate);
        reportMonitoringFact.setDateYear((short)calendar.get(Calendar.YEAR));
        reportMonitoringFact.setDateMonth((byte)(calendar.get(Calendar.MONTH) + 1));
        reportMonitoringFact.setDateDay((byte)calendar.get(Calendar.DAY_OF_MONTH));
        reportMonitoringFact.setTimeHour((byte)calendar.get(Calendar.HOUR_OF_DAY));
        reportMonitoringFact.setTimeMinute((byte)calendar.get(Calendar.MINUTE));
    }

    protected void etlUserInfo(AuditEvent auditEvent, RepoReportMonitoringFact reportMonitoringFact){
        String userName = auditEvent.getUsername();
        String userOrganization = auditEvent.getTenantId();
        // An event that has a username but a blank tenant is filed under "organizations"; without
        // a username, the tenant is stored as given, even if null or blank.
        if (!StringUtils.hasText(userOrganization) && StringUtils.hasText(userName))
            userOrganization = "organizations";
        reportMonitoringFact.setUserOrganization(userOrganization);
        reportMonitoringFact.setUserName(userName);
    }

    protected void etlMiscDimensions(AuditEvent auditEvent, RepoReportMonitoringFact reportMonitoringFact){
        reportMonitoringFact.setEventContext(auditEvent.getRequestType());
        String eventType = auditEvent.getEventType();
        reportMonitoringFact.setEventType(eventType);
        String reportUri = auditEvent.getResourceUri();
        reportUri = ConverterUtil.cutResourceUriPrefix(reportUri);
        reportMonitoringFact.setReportUri(reportUri);
        // Only adHocEditing events get an editing action, taken from the first adhocAction
        // property met in the set's iteration order.
        if ("adHocEditing".equals(eventType)){
            Set<AuditEventProperty> properties = auditEvent.getAuditEventProperties();
            for (AuditEventProperty auditEventProperty : properties) {
                String propertyType = auditEventProperty.getPropertyType();
                if (propertyType.equals("adhocAction")){
                    reportMonitoringFact.setEditingAction(auditEventProperty.getValue());
                    break;
                }
            }
        }
    }

    /**
     * Each of the three helpers sets different fields, so their order does not change the result.
     */
    protected void etlDimensions(AuditEvent auditEvent, RepoReportMonitoringFact reportMonitoringFact){
        etlDateAndTime(auditEvent, reportMonitoringFact);
        etlUserInfo(auditEvent, reportMonitoringFact);
        etlMiscDimensions(auditEvent, reportMonitoringFact);
    }

    protected void etlFacts(AuditEvent auditEvent, RepoReportMonitoringFact reportMonitoringFact){
        reportMonitoringFact.setTimeStamp(auditEvent.getEventDate());
        int queryExecutionTime = 0;
        int reportRenderingTime = 0;
        int reportExecutionTime = 0;
        Set<AuditEventProperty> properties = auditEvent.getAuditEventProperties();
        // Values of the same timing type are summed, so queryExecutionTime properties "120" and
        // "30" give 150; a non-numeric value throws NumberFormatException out of onSave before
        // anything is saved.
        for (AuditEventProperty auditEventProperty : properties) {
            String propertyType = auditEventProperty.getPropertyType();
            if (propertyType.equals("queryExecutionTime")){
                queryExecutionTime += Integer.valueOf(auditEventProperty.getValue());
            }else if (propertyType.equals("reportRenderingTime")){
                reportRenderingTime += Integer.valueOf(auditEventProperty.getValue());
            }else if (propertyType.equals("reportExecutionTime")){
                reportExecutionTime += Integer.valueOf(auditEventProperty.getValue());
            }
        }
        reportMonitoringFact.setQueryExecutionTime(queryExecutionTime);
        reportMonitoringFact.setReportRenderingTime(reportRenderingTime);
        reportMonitoringFact.setTotalReportExecutionTime(reportExecutionTime);
    }

    public boolean onSave(AuditEvent auditEvent) {
        // When monitoring is disabled, the method returns true without building or saving a fact.
        if (!auditService.isMonitoringEnabled()) //monitoring deactivated
            return true;

        RepoReportMonitoringFact reportMonitoringFact = new RepoReportMonitoringFact();
        etlDimensions(auditEvent, reportMonitoringFact);
        etlFacts(auditEvent, reportMonitoringFact);
        Session session = null;
        Transaction transaction = null;
        try{
            // A new session is opened for each event, and the finally block closes it.
            session = sessionFactory.openSession();
            transaction = session.beginTransaction();
            session.save(reportMonitoringFact);
            transaction.commit();
        }catch (HibernateException e){
            // The transaction stays null if openSession or beginTransaction failed, which is why
            // rollback is guarded.
            if (transaction!=null)
                transaction.rollback();
            throw new JSException(e.getMessage());
        }finally {
            if ( session !=null) session.close();
        }
        return true;
    }

}
