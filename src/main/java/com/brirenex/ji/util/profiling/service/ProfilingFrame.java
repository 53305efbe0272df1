/*
 * Mutable holder for one profiling region. ProfilingServiceImpl fills type, description, parent
 * and beginTime on entry and duration, result and record on exit, then uses parent.record to link
 * saved records.
 */
package com.brirenex.ji.util.profiling.service;

import com.brirenex.ji.util.profiling.api.ProfilingResult;
import com.brirenex.ji.util.profiling.api.ProfilingType;
import com.brirenex.ji.util.profiling.domain.repo.ProfilingRecord;

import java.util.Date;

public class ProfilingFrame {

  public ProfilingResult result;
  public ProfilingType type;
  public String description;
  public Date beginTime;
  public long durationInMs;
  public ProfilingFrame parent;
  public ProfilingRecord record;

  public String toString() {
    return "(ProfilingFrame: " + type + ", "
        + description + ", " + beginTime + ", "
        + durationInMs + ")";
  }
}
