/*
 * Carries one report monitoring record between its domain form and a plain bean form for audit
 * export and import. convertFrom and convertTo copy every field one to one, including the split
 * date and time parts, the three timing values and the separate time stamp. After that copy,
 * convertTo rewrites the user organization, user name and report URI through tenant-string
 * patterns, but only when the import context lists newly generated tenant ids. The other string
 * fields are left as copied. The fields are protected, so subclasses can read and write them
 * directly as well as through the accessors.
 */
package com.brirenex.ji.logging.audit.export.beans;

import com.brirenex.jasperserver.api.logging.audit.domain.ReportMonitoringFact;
import com.brirenex.jasperserver.export.modules.ImporterModuleContext;
import com.brirenex.jasperserver.export.modules.common.TenantStrHolderPattern;

import java.util.Date;

public class ReportMonitoringFactBean {

    /**
     * The date and time are kept as separate numeric parts next to timeStamp, and neither
     * conversion checks that they agree with it.
     */
    protected short dateYear;
    /**
     * A byte holds -128 to 127, which covers month, day, hour and minute values.
     */
    protected byte dateMonth;
    protected byte dateDay;

    protected byte timeHour;
    protected byte timeMinute;

    protected String eventContext;

    protected String userOrganization;
    protected String userName;

    protected String eventType;
    protected String reportUri; // the report being accessed
    protected String editingAction;

    /**
     * The three timing values are copied unchanged in both directions. Nothing here relates the
     * total to the other two or checks their sign.
     */
    protected int queryExecutionTime;
    protected int reportRenderingTime;
    protected int totalReportExecutionTime;

    /**
     * Set only from and onto the domain object's time stamp; the bean itself makes no copy of the
     * Date.
     */
    protected Date timeStamp;

    /**
     * Reads each domain getter once and overwrites every bean field, so a reused bean carries
     * nothing over from an earlier record. No tenant rewriting happens on this side.
     */
    public void convertFrom(ReportMonitoringFact aReportMonitoringFact) {
        setDateYear(aReportMonitoringFact.getDateYear());
        setDateMonth(aReportMonitoringFact.getDateMonth());
        setDateDay(aReportMonitoringFact.getDateDay());

        setTimeHour(aReportMonitoringFact.getTimeHour());
        setTimeMinute(aReportMonitoringFact.getTimeMinute());

        setEventContext(aReportMonitoringFact.getEventContext());

        setUserOrganization(aReportMonitoringFact.getUserOrganization());
        setUserName(aReportMonitoringFact.getUserName());

        setEventType(aReportMonitoringFact.getEventType());
        setReportUri(aReportMonitoringFact.getReportUri());
        setEditingAction(aReportMonitoringFact.getEditingAction());

        setQueryExecutionTime(aReportMonitoringFact.getQueryExecutionTime());
        setReportRenderingTime(aReportMonitoringFact.getReportRenderingTime());
        setTotalReportExecutionTime(aReportMonitoringFact.getTotalReportExecutionTime());
        setTimeStamp(aReportMonitoringFact.getTimeStamp());
    }

    /**
     * Writes every bean field onto the target and then replaces three string fields in place, but
     * only if the import context has generated tenant ids.
     */
    public void convertTo(ReportMonitoringFact aReportMonitoringFact, ImporterModuleContext context) {
        aReportMonitoringFact.setDateYear(getDateYear());
        aReportMonitoringFact.setDateMonth(getDateMonth());
        aReportMonitoringFact.setDateDay(getDateDay());

        aReportMonitoringFact.setTimeHour(getTimeHour());
        aReportMonitoringFact.setTimeMinute(getTimeMinute());

        aReportMonitoringFact.setEventContext(getEventContext());

        aReportMonitoringFact.setUserOrganization(getUserOrganization());
        aReportMonitoringFact.setUserName(getUserName());
        // eventType, together with eventContext and editingAction, is only copied here and is not
        // part of the tenant rewrite below.
        aReportMonitoringFact.setEventType(getEventType());
        aReportMonitoringFact.setReportUri(getReportUri());
        aReportMonitoringFact.setEditingAction(getEditingAction());

        aReportMonitoringFact.setQueryExecutionTime(getQueryExecutionTime());
        aReportMonitoringFact.setReportRenderingTime(getReportRenderingTime());
        aReportMonitoringFact.setTotalReportExecutionTime(getTotalReportExecutionTime());
        aReportMonitoringFact.setTimeStamp(getTimeStamp());

        // Must follow the plain copy because each replacement reads back the value just set on
        // aReportMonitoringFact. Moved earlier, the rewritten strings would be overwritten by the
        // copy.
        if (!context.getNewGeneratedTenantIds().isEmpty()) { // post-processing pattern replace
            // The organization goes through the same tenant-id pattern that AuditEventBean uses
            // for its tenant id. The user name uses the qualified-name pattern and the report URI
            // uses the folder-URI pattern.
            aReportMonitoringFact.setUserOrganization(TenantStrHolderPattern.TENANT_ID.replaceWithNewTenantIds(
                    context.getNewGeneratedTenantIds(), aReportMonitoringFact.getUserOrganization()));
            aReportMonitoringFact.setUserName(TenantStrHolderPattern.TENANT_QUALIFIED_NAME.replaceWithNewTenantIds(
                    context.getNewGeneratedTenantIds(), aReportMonitoringFact.getUserName()));
            aReportMonitoringFact.setReportUri(TenantStrHolderPattern.TENANT_FOLDER_URI.replaceWithNewTenantIds(
                    context.getNewGeneratedTenantIds(), aReportMonitoringFact.getReportUri()));
        }
    }

    public short getDateYear() {
        return dateYear;
    }

    public void setDateYear(short aDateYear) {
        this.dateYear = aDateYear;
    }

    public byte getDateMonth() {
        return dateMonth;
    }

    public void setDateMonth(byte aDateMonth) {
        this.dateMonth = aDateMonth;
    }

    public byte getDateDay() {
        return dateDay;
    }

    public void setDateDay(byte aDateDay) {
        this.dateDay = aDateDay;
    }

    public byte getTimeHour() {
        return timeHour;
    }

    public void setTimeHour(byte aTimeHour) {
        this.timeHour = aTimeHour;
    }

    public byte getTimeMinute() {
        return timeMinute;
    }

    public void setTimeMinute(byte aTimeMinute) {
        this.timeMinute = aTimeMinute;
    }

    public String getEventContext() {
        return eventContext;
    }

    public void setEventContext(String anEventContext) {
        this.eventContext = anEventContext;
    }

    public String getUserOrganization() {
        return userOrganization;
    }

    public void setUserOrganization(String anUserOrganization) {
        this.userOrganization = anUserOrganization;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String anUserName) {
        this.userName = anUserName;
    }

    public String getEventType() {
        return eventType;
    }

    public void setEventType(String anEventType) {
        this.eventType = anEventType;
    }

    public String getReportUri() {
        return reportUri;
    }

    public void setReportUri(String aReportUri) {
        this.reportUri = aReportUri;
    }

    public String getEditingAction() {
        return editingAction;
    }

    public void setEditingAction(String anEditingAction) {
        this.editingAction = anEditingAction;
    }

    public int getQueryExecutionTime() {
        return queryExecutionTime;
    }

    public void setQueryExecutionTime(int aQueryExecutionTime) {
        this.queryExecutionTime = aQueryExecutionTime;
    }

    public int getReportRenderingTime() {
        return reportRenderingTime;
    }

    public void setReportRenderingTime(int aReportRenderingTime) {
        this.reportRenderingTime = aReportRenderingTime;
    }

    public int getTotalReportExecutionTime() {
        return totalReportExecutionTime;
    }

    public void setTotalReportExecutionTime(int aTotalReportExecutionTime) {
        this.totalReportExecutionTime = aTotalReportExecutionTime;
    }

    public Date getTimeStamp() {
        return timeStamp;
    }

    public void setTimeStamp(Date aTimeStamp) {
        this.timeStamp = aTimeStamp;
    }
}
