/*
 * A serializable bean holding one report monitoring record. It stores the event time twice: split
 * into year, month, day, hour and minute, and as the full timestamp. It also keeps text fields for
 * context, organization, user, event type, report URI and editing action, plus three integer
 * timings. Each field has a getter and setter that store and return the value exactly as given,
 * with no checks, defaults or conversion.
 */
package com.brirenex.ji.logging.audit.domain;

import com.brirenex.jasperserver.api.logging.audit.domain.ReportMonitoringFact;

import java.io.Serializable;
import java.util.Date;

public class ReportMonitoringFactImpl implements ReportMonitoringFact, Serializable {

    /**
     * The calendar parts use short and byte; callers must narrow values with casts, which wrap
     * silently for anything out of range.
     */
    protected short dateYear;
    protected byte dateMonth;
    protected byte dateDay;
    protected byte timeHour;
    protected byte timeMinute;
    /**
     * Every text field may be null, because nothing here sets a default.
     */
    protected String eventContext;
    protected String userOrganization;
    protected String userName;
    protected String eventType;
    protected String reportUri;
    protected String editingAction;
    /**
     * The three timings are independent ints; the total is stored as set and is never derived from
     * the query and rendering times.
     */
    protected int queryExecutionTime;
    protected int reportRenderingTime;
    protected int totalReportExecutionTime;
    /**
     * The Date is kept by reference, so later changes to the caller's object show through the
     * getter.
     */
    protected Date timeStamp;

    public short getDateYear() {
        return dateYear;
    }

    public void setDateYear(short dateYear) {
        this.dateYear = dateYear;
    }

    public byte getDateMonth() {
        return dateMonth;
    }

    /**
     * No range check is made, so a month of 0 or 13 is stored as it is.
     */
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

    /**
     * Accepts any int, including negatives, without relating it to the other two timings.
     */
    public void setTotalReportExecutionTime(int totalReportExecutionTime) {
        this.totalReportExecutionTime = totalReportExecutionTime;
    }

    public Date getTimeStamp() {
        return timeStamp;
    }

    /**
     * Accepts null, and the value is not copied.
     */
    public void setTimeStamp(Date timeStamp) {
        this.timeStamp = timeStamp;
    }
}
