/*
 * Stand-in for com.brirenex.jasperserver.api.logging.audit.domain.ReportMonitoringFact,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.api.logging.audit.domain;

import java.util.Date;

public interface ReportMonitoringFact {

    short getDateYear();

    void setDateYear(short dateYear);

    byte getDateMonth();

    void setDateMonth(byte dateMonth);

    byte getDateDay();

    void setDateDay(byte dateDay);

    byte getTimeHour();

    void setTimeHour(byte timeHour);

    byte getTimeMinute();

    void setTimeMinute(byte timeMinute);

    String getEventContext();

    void setEventContext(String eventContext);

    String getUserOrganization();

    void setUserOrganization(String userOrganization);

    String getUserName();

    void setUserName(String userName);

    String getEventType();

    void setEventType(String eventType);

    String getReportUri();

    void setReportUri(String reportUri);

    String getEditingAction();

    void setEditingAction(String editingAction);

    int getQueryExecutionTime();

    void setQueryExecutionTime(int queryExecutionTime);

    int getReportRenderingTime();

    void setReportRenderingTime(int reportRenderingTime);

    int getTotalReportExecutionTime();

    void setTotalReportExecutionTime(int totalReportExecutionTime);

    Date getTimeStamp();

    void setTimeStamp(Date timeStamp);
}
