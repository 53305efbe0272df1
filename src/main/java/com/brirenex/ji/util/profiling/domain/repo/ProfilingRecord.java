/*
 * Persistent row for one finished profiling region, built from its ProfilingFrame when that region
 * exits. The constructor copies the duration, description and begin time. It turns the frame's
 * result and type into four boolean flags and splits the begin time into separate calendar fields,
 * so queries can filter or group on them directly. The parent link starts empty and is filled in
 * later from the frame's parent, when the records are saved. The frame is kept on the record so
 * that link can still be resolved then.
 */
package com.brirenex.ji.util.profiling.domain.repo;

import com.brirenex.ji.util.profiling.api.ProfilingResult;
import com.brirenex.ji.util.profiling.api.ProfilingType;
import com.brirenex.ji.util.profiling.service.ProfilingFrame;

import java.util.Date;

import javax.persistence.Entity;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

@Entity
public  class ProfilingRecord 
{
    private static final Log log = LogFactory.getLog(ProfilingRecord.class);
    /**
     * Kept so that saveProfilingData can reach frame.parent.record and turn the in-memory frame
     * nesting into record-to-record parent links.
     */
    private ProfilingFrame frame;
    private Long id;
    /**
     * Stays null for the outermost region; for nested ones saveProfilingData sets it to the record
     * of the enclosing frame.
     */
    private ProfilingRecord parent;
    private String description;
    private Date beginDate; // for additional query convenience
    private boolean aggHit;
    private boolean cacheHit;
    private boolean sqlQuery;
    private boolean mdxQuery;
    private int beginYear;  // for query convenience
    private int beginMonth;
    private int beginDay;
    private int beginHour;
    private int beginMin;
    private int beginSec;
    private int beginMs;

    private long durationMs;

    public ProfilingRecord(ProfilingFrame f) {
        this.frame = f;
        // The frame's durationInMs and result must already be set; exitProfilingRegion fills both
        // before it builds the record.
        this.durationMs = f.durationInMs;
        this.description = f.description;
        this.beginDate = f.beginTime;
        // The constant is the receiver of equals, so a null result or type just gives false for
        // each flag instead of throwing.
        this.cacheHit = ProfilingResult.CACHE.equals(f.result);
        this.aggHit = ProfilingResult.AGG.equals(f.result);
        this.sqlQuery = ProfilingType.SQL.equals(f.type);
        this.mdxQuery = ProfilingType.MDX.equals(f.type);
        // The deprecated Date getters use the local time zone and count the year from 1900 and the
        // month from 0, so January is stored as 1; getDate already runs from 1 to 31.
        this.beginYear = 1900 + f.beginTime.getYear();
        this.beginMonth = f.beginTime.getMonth() + 1;
        this.beginDay = f.beginTime.getDate();
        this.beginHour = f.beginTime.getHours();
        this.beginMin = f.beginTime.getMinutes();
        this.beginSec = f.beginTime.getSeconds();
        this.beginMs = 0;   // XXX: need to track a millisecond counter in ProfilingFrame
    }
    
    public ProfilingFrame getFrame(){
    	return frame;
    }
    
    public void setFrame(ProfilingFrame f){
    	frame = f;
    }
    
    /**
     * Only the description is shown, not the id or the timing.
     */
    public String toString() {
        return new StringBuilder("ProfilingRecord: ").append(description).toString();
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public ProfilingRecord getParent() {
        return parent;
    }

    public void setParent(ProfilingRecord parent) {
        this.parent = parent;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Date getBeginDate() {
        return beginDate;
    }

    public void setBeginDate(Date beginDate) {
        this.beginDate = beginDate;
    }

    public boolean isAggHit() {
        return aggHit;
    }

    public void setAggHit(boolean isAggHit) {
        this.aggHit = isAggHit;
    }

    public boolean isCacheHit() {
        return cacheHit;
    }

    public void setCacheHit(boolean isCacheHit) {
        this.cacheHit = isCacheHit;
    }

    public boolean isSqlQuery() {
        return sqlQuery;
    }

    public void setSqlQuery(boolean isSqlQuery) {
        this.sqlQuery = isSqlQuery;
    }

    public boolean isMdxQuery() {
        return mdxQuery;
    }

    public void setMdxQuery(boolean isMdxQuery) {
        this.mdxQuery = isMdxQuery;
    }

    public int getBeginYear() {
        return beginYear;
    }

    public void setBeginYear(int beginYear) {
        this.beginYear = beginYear;
    }

    public int getBeginMonth() {
        return beginMonth;
    }

    public void setBeginMonth(int beginMonth) {
        this.beginMonth = beginMonth;
    }

    public int getBeginDay() {
        return beginDay;
    }

    public void setBeginDay(int beginDay) {
        this.beginDay = beginDay;
    }

    public int getBeginHour() {
        return beginHour;
    }

    public void setBeginHour(int beginHour) {
        this.beginHour = beginHour;
    }

    public int getBeginMin() {
        return beginMin;
    }

    public void setBeginMin(int beginMin) {
        this.beginMin = beginMin;
    }

    public int getBeginSec() {
        return beginSec;
    }

    public void setBeginSec(int beginSec) {
        this.beginSec = beginSec;
    }

    public int getBeginMs() {
        return beginMs;
    }

    public void setBeginMs(int beginMs) {
        this.beginMs = beginMs;
    }

    public long getDurationMs() {
        return durationMs;
    }

    public void setDurationMs(long durationMs) {
        this.durationMs = durationMs;
    }

}
