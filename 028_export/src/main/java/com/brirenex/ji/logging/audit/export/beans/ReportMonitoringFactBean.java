/*
 * Holds one report monitoring record as plain bean properties and copies it to and from a
 * ReportMonitoringFact domain object. convertFrom fills the bean from a fact and convertTo writes
 * the bean back into a fact, each through the same fifteen getter and setter pairs, so a record
 * can pass between the bean and the domain object unchanged. The bean keeps the moment of the
 * event twice: as separate year, month, day, hour and minute numbers and as a full timeStamp, and
 * neither method checks that the two agree.
 */
package com.brirenex.ji.logging.audit.export.beans;

import com.brirenex.jasperserver.api.logging.audit.domain.ReportMonitoringFact;

import java.util.Date;

public class ReportMonitoringFactBean {
	/**
	 * The date and time parts use short and byte, so the byte fields only hold values from -128 to
	 * 127, while a four-digit year needs the short.
	 */
	protected short dateYear;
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
	 * Three separate timings; totalReportExecutionTime is copied as stored and is never computed
	 * here from the query and rendering times.
	 */
	protected int queryExecutionTime;
	protected int reportRenderingTime;
	protected int totalReportExecutionTime;
	protected Date timeStamp;

	/**
	 * Overwrites every field of this bean with the fact's values; a null fact fails with a
	 * NullPointerException at the first getter call, before any field changes.
	 */
	public void convertFrom(ReportMonitoringFact fact){
		this.setDateYear(fact.getDateYear());
		this.setDateMonth(fact.getDateMonth());
		this.setDateDay(fact.getDateDay());
		this.setTimeHour(fact.getTimeHour());
		this.setTimeMinute(fact.getTimeMinute());
		this.setEventContext(fact.getEventContext());
		this.setUserOrganization(fact.getUserOrganization());
		this.setUserName(fact.getUserName());
		this.setEventType(fact.getEventType());
		this.setReportUri(fact.getReportUri());
		this.setEditingAction(fact.getEditingAction());
		this.setQueryExecutionTime(fact.getQueryExecutionTime());
		this.setReportRenderingTime(fact.getReportRenderingTime());
		this.setTotalReportExecutionTime(fact.getTotalReportExecutionTime());
		this.setTimeStamp(fact.getTimeStamp());
	}

	/**
	 * Mirror of convertFrom that pushes all fifteen bean values into the given fact and overwrites
	 * what it held, so convertFrom on one fact followed by convertTo on another leaves the second
	 * with the same values.
	 */
	public void convertTo(ReportMonitoringFact fact){
		fact.setDateYear(this.getDateYear());
		fact.setDateMonth(this.getDateMonth());
		fact.setDateDay(this.getDateDay());
		fact.setTimeHour(this.getTimeHour()); 
		fact.setTimeMinute(this.getTimeMinute());
		fact.setEventContext(this.getEventContext());
		fact.setUserOrganization(this.getUserOrganization());
		fact.setUserName(this.getUserName());
		fact.setEventType(this.getEventType());
		fact.setReportUri(this.getReportUri());
		fact.setEditingAction(this.getEditingAction());
		fact.setQueryExecutionTime(this.getQueryExecutionTime());
		fact.setReportRenderingTime(this.getReportRenderingTime());
		fact.setTotalReportExecutionTime(this.getTotalReportExecutionTime());
		fact.setTimeStamp(this.getTimeStamp());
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
	/**
	 * Stores the given Date reference as is, so a later change to that Date object also shows
	 * through getTimeStamp.
	 */
	public void setTimeStamp(Date timeStamp) {
		this.timeStamp = timeStamp;
	}
	
	

}
