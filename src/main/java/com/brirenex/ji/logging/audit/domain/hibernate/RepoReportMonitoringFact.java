/*
 * Persistent row for one report monitoring measurement: who ran which report in which context, the
 * date and time split into separate numeric parts, three timing figures and a full timestamp.
 * copyFromClient fills this entity from any ReportMonitoringFact and normalizes two fields on the
 * way in. A blank organization is replaced when a user name is present, and the report URI is
 * passed through ConverterUtil.cutResourceUriPrefix. toClient copies every field except id into a
 * new object made by the given ResourceFactory without undoing either change, so a round trip can
 * alter the organization and the URI.
 */
package com.brirenex.ji.logging.audit.domain.hibernate;

import com.brirenex.jasperserver.api.logging.audit.domain.ReportMonitoringFact;
import com.brirenex.jasperserver.api.metadata.common.domain.impl.IdedObject;
import com.brirenex.jasperserver.api.metadata.common.service.ResourceFactory;
import com.brirenex.jasperserver.api.metadata.common.service.impl.hibernate.PersistentObjectResolver;
import com.brirenex.ji.logging.audit.util.ConverterUtil;

import java.util.Date;

import org.springframework.util.StringUtils;

public class RepoReportMonitoringFact implements ReportMonitoringFact, IdedObject {

    protected long id;

    /**
     * The year through minute parts are stored as given, independently of timeStamp; this class
     * never derives one from the other.
     */
    protected short dateYear;
    /**
     * A byte holds -128 to 127, which is enough for month, day, hour and minute values.
     */
    protected byte dateMonth;
    protected byte dateDay;
    protected byte timeHour;
    protected byte timeMinute;
    protected String eventContext;
    protected String userOrganization;
    protected String userName;
    protected String eventType;
    protected String reportUri;
    protected String editingAction;
    /**
     * The three timings are copied as given; this class does not compute the total from the query
     * and rendering times.
     */
    protected int queryExecutionTime;
    protected int reportRenderingTime;
    protected int totalReportExecutionTime;
    /**
     * AuditServiceImpl.getAllReportMonitoringFacts sorts ascending on this property when paging
     * facts.
     */
    protected Date timeStamp;

    /**
     * Public no-property constructor to add model objects to session
     */
    public RepoReportMonitoringFact() {
    }

    public long getId() {
        return this.id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public short getDateYear() {
        return dateYear;
    }

    public void setDateYear(short dateYear) {
        this.dateYear = dateYear;
    }

    public byte getDateMonth() {
        return dateMonth;
    }

    public void setDateMonth(byte dateMonth) {
        this.dateMonth = dateMonth;
    }

    public byte getDateDay() {
        return dateDay;
    }

    public void setDateDay(byte dateDay) {
        this.dateDay = dateDay;
    }

    public byte getTimeHour() {
        return timeHour;
    }

    public void setTimeHour(byte timeHour) {
        this.timeHour = timeHour;
    }

    public byte getTimeMinute() {
        return timeMinute;
    }

    public void setTimeMinute(byte timeMinute) {
        this.timeMinute = timeMinute;
    }

    public String getEventContext() {
        return eventContext;
    }

    public void setEventContext(String eventContext) {
        this.eventContext = eventContext;
    }

    public String getUserOrganization() {
        return userOrganization;
    }

    public void setUserOrganization(String userOrganization) {
        this.userOrganization = userOrganization;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getEventType() {
        return eventType;
    }

    public void setEventType(String eventType) {
        this.eventType = eventType;
    }

    public String getReportUri() {
        return reportUri;
    }

    public void setReportUri(String reportUri) {
        this.reportUri = reportUri;
    }

    public String getEditingAction() {
        return editingAction;
    }

    public void setEditingAction(String editingAction) {
        this.editingAction = editingAction;
    }

    public int getQueryExecutionTime() {
        return queryExecutionTime;
    }

    public void setQueryExecutionTime(int queryExecutionTime) {
        this.queryExecutionTime = queryExecutionTime;
    }

    public int getReportRenderingTime() {
        return reportRenderingTime;
    }

    public void setReportRenderingTime(int reportRenderingTime) {
        this.reportRenderingTime = reportRenderingTime;
    }

    public int getTotalReportExecutionTime() {
        return totalReportExecutionTime;
    }

    public void setTotalReportExecutionTime(int totalReportExecutionTime) {
        this.totalReportExecutionTime = totalReportExecutionTime;
    }

    public Date getTimeStamp() {
        return timeStamp;
    }

    public void setTimeStamp(Date timeStamp) {
        this.timeStamp = timeStamp;
    }

    /**
     * The factory chooses the concrete client class for ReportMonitoringFact, so this method
     * depends on no specific implementation; the id stays on the entity only.
     */
    public Object toClient(ResourceFactory clientClassFactory) {
        ReportMonitoringFact clientReportMonitoringFact =
            (ReportMonitoringFact)clientClassFactory.newObject(
                    clientClassFactory.getImplementationClass(ReportMonitoringFact.class));
        clientReportMonitoringFact.setDateYear(getDateYear());
        clientReportMonitoringFact.setDateMonth(getDateMonth());
        clientReportMonitoringFact.setDateDay(getDateDay());
        clientReportMonitoringFact.setTimeHour(getTimeHour());
        clientReportMonitoringFact.setTimeMinute(getTimeMinute());
        clientReportMonitoringFact.setEventContext(getEventContext());
        clientReportMonitoringFact.setUserOrganization(getUserOrganization());
        clientReportMonitoringFact.setUserName(getUserName());
        clientReportMonitoringFact.setEventType(getEventType());
        clientReportMonitoringFact.setReportUri(getReportUri());
        clientReportMonitoringFact.setEditingAction(getEditingAction());
        clientReportMonitoringFact.setQueryExecutionTime(getQueryExecutionTime());
        clientReportMonitoringFact.setReportRenderingTime(getReportRenderingTime());
        clientReportMonitoringFact.setTotalReportExecutionTime(getTotalReportExecutionTime());
        clientReportMonitoringFact.setTimeStamp(getTimeStamp());
        return clientReportMonitoringFact;
    }

    /**
     * objIdent must implement ReportMonitoringFact, otherwise the cast throws ClassCastException;
     * the id is left untouched.
     */
    public void copyFromClient(Object objIdent, PersistentObjectResolver resolver) {
        ReportMonitoringFact reportMonitoringFact = (ReportMonitoringFact)objIdent;
        setDateYear(reportMonitoringFact.getDateYear());
        setDateMonth(reportMonitoringFact.getDateMonth());
        setDateDay(reportMonitoringFact.getDateDay());
        setTimeHour(reportMonitoringFact.getTimeHour());
        setTimeMinute(reportMonitoringFact.getTimeMinute());
        setEventContext(reportMonitoringFact.getEventContext());
        // User name and organization are read before either is stored so that the organization can
        // be decided from both values.
        String userName = reportMonitoringFact.getUserName();
        String userOrganization = reportMonitoringFact.getUserOrganization();
        // handle case when organizationId wasn't set in EventContext
        if (!StringUtils.hasText(userOrganization) && StringUtils.hasText(userName)) {
            // StringUtils.hasText is false for null, empty or whitespace-only strings, so a null
            // organization with the user name "demo" becomes "organizations", while a blank
            // organization with a blank user name is stored as it came, null included.
            userOrganization = "organizations";
        }
        setUserName(userName);
        setUserOrganization(userOrganization);
        setEventType(reportMonitoringFact.getEventType());
        String reportUri = reportMonitoringFact.getReportUri();
        // The client's URI is replaced by whatever cutResourceUriPrefix returns before it is
        // stored, so the stored reportUri can differ from the value the client object carried.
        reportUri = ConverterUtil.cutResourceUriPrefix(reportUri);
        setReportUri(reportUri);
        setEditingAction(reportMonitoringFact.getEditingAction());
        setQueryExecutionTime(reportMonitoringFact.getQueryExecutionTime());
        setReportRenderingTime(reportMonitoringFact.getReportRenderingTime());
        setTotalReportExecutionTime(reportMonitoringFact.getTotalReportExecutionTime());
        setTimeStamp(reportMonitoringFact.getTimeStamp());
    }

}
