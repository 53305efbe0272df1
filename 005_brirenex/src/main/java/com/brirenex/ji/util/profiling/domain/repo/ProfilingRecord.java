/*
 * Persistable snapshot of one finished profiling region, built from a ProfilingFrame once its
 * duration and result are known. The constructor copies the frame's description, start time and
 * duration, turns its result and type into flags, and splits the start time into calendar fields.
 * ProfilingServiceImpl.saveProfilingData fills in the parent link later, from the parent frame's
 * record. The rest is plain getters and setters.
 */
package com.brirenex.ji.util.profiling.domain.repo;

import com.brirenex.ji.util.profiling.api.ProfilingResult;
import com.brirenex.ji.util.profiling.api.ProfilingType;
import com.brirenex.ji.util.profiling.service.ProfilingFrame;

import java.util.Date;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ProfilingRecord {

  private static final Log log = LogFactory.getLog( ProfilingRecord.class );

  /**
   * Source frame, kept so saveProfilingData can reach frame.parent.record when linking records.
   */
  private ProfilingFrame frame;
  private Long id;
  /**
   * Record of the enclosing region, or null for an outermost region; the constructor does not set
   * it.
   */
  private ProfilingRecord parent;
  private String description;
  private Date beginDate;
  private boolean aggHit;
  private boolean cacheHit;
  private boolean sqlQuery;
  private boolean mdxQuery;
  private int beginYear;
  private int beginMonth;
  private int beginDay;
  private int beginHour;
  private int beginMin;
  private int beginSec;
  private int beginMs;
  private long durationMs;

  /**
   * Expects frame.beginTime to be non-null, as enterProfilingRegion sets it; a null start time
   * throws NullPointerException at the first date getter.
   */
  public ProfilingRecord( ProfilingFrame frame ) {
    this.frame = frame;
    this.durationMs = frame.durationInMs;
    this.description = frame.description;
    this.beginDate = frame.beginTime;
    // ProfilingResult and ProfilingType do not override equals, so these tests compare identity
    // against the shared constants; a null result or type leaves both flags false.
    this.cacheHit = ProfilingResult.CACHE.equals( frame.result );
    this.aggHit = ProfilingResult.AGG.equals( frame.result );
    this.sqlQuery = ProfilingType.SQL.equals( frame.type );
    this.mdxQuery = ProfilingType.MDX.equals( frame.type );
    // The deprecated Date getters work in the default time zone; getYear counts from 1900 and
    // getMonth from zero, so a month value of 0 is stored as 1.
    this.beginYear = 1900 + frame.beginTime.getYear();
    this.beginMonth = frame.beginTime.getMonth() + 1;
    this.beginDay = frame.beginTime.getDate();
    this.beginHour = frame.beginTime.getHours();
    this.beginMin = frame.beginTime.getMinutes();
    this.beginSec = frame.beginTime.getSeconds();
    // Milliseconds are not taken from beginTime; the field stays 0 unless setBeginMs changes it.
    this.beginMs = 0;
  }

  public ProfilingFrame getFrame() {
    return frame;
  }

  public void setFrame( ProfilingFrame frame ) {
    this.frame = frame;
  }

  public String toString() {
    return "ProfilingRecord: " + description;
  }

  public Long getId() {
    return id;
  }

  public void setId( Long id ) {
    this.id = id;
  }

  public ProfilingRecord getParent() {
    return parent;
  }

  public void setParent( ProfilingRecord parent ) {
    this.parent = parent;
  }

  public String getDescription() {
    return description;
  }

  public void setDescription( String description ) {
    this.description = description;
  }

  public Date getBeginDate() {
    return beginDate;
  }

  public void setBeginDate( Date beginDate ) {
    this.beginDate = beginDate;
  }

  public boolean isAggHit() {
    return aggHit;
  }

  public void setAggHit( boolean aggHit ) {
    this.aggHit = aggHit;
  }

  public boolean isCacheHit() {
    return cacheHit;
  }

  public void setCacheHit( boolean cacheHit ) {
    this.cacheHit = cacheHit;
  }

  public boolean isSqlQuery() {
    return sqlQuery;
  }

  public void setSqlQuery( boolean sqlQuery ) {
    this.sqlQuery = sqlQuery;
  }

  public boolean isMdxQuery() {
    return mdxQuery;
  }

  public void setMdxQuery( boolean mdxQuery ) {
    this.mdxQuery = mdxQuery;
  }

  public int getBeginYear() {
    return beginYear;
  }

  public void setBeginYear( int beginYear ) {
    this.beginYear = beginYear;
  }

  public int getBeginMonth() {
    return beginMonth;
  }

  public void setBeginMonth( int beginMonth ) {
    this.beginMonth = beginMonth;
  }

  public int getBeginDay() {
    return beginDay;
  }

  public void setBeginDay( int beginDay ) {
    this.beginDay = beginDay;
  }

  public int getBeginHour() {
    return beginHour;
  }

  public void setBeginHour( int beginHour ) {
    this.beginHour = beginHour;
  }

  public int getBeginMin() {
    return beginMin;
  }

  public void setBeginMin( int beginMin ) {
    this.beginMin = beginMin;
  }

  public int getBeginSec() {
    return beginSec;
  }

  public void setBeginSec( int beginSec ) {
    this.beginSec = beginSec;
  }

  public int getBeginMs() {
    return beginMs;
  }

  public void setBeginMs( int beginMs ) {
    this.beginMs = beginMs;
  }

  public long getDurationMs() {
    return durationMs;
  }

  public void setDurationMs( long durationMs ) {
    this.durationMs = durationMs;
  }
}
