/*
 * Tracks nested profiling regions for one caller and persists them when the outermost one ends.
 * Entering pushes a frame linked to the enclosing open frame; exiting pops it, turns it into a
 * ProfilingRecord and stacks that record. When no frames remain, saveProfilingData runs in a new
 * transaction and hands the linked batch to ProfilingRecorder.
 */
package com.brirenex.ji.util.profiling.service;

import com.brirenex.ji.util.profiling.api.ProfilingResult;
import com.brirenex.ji.util.profiling.api.ProfilingService;
import com.brirenex.ji.util.profiling.api.ProfilingType;
import com.brirenex.ji.util.profiling.domain.repo.ProfilingRecord;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Stack;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.TransactionDefinition;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.AbstractPlatformTransactionManager;
import org.springframework.transaction.support.DefaultTransactionDefinition;

public class ProfilingServiceImpl implements ProfilingService {

  /**
   * Open regions, innermost on top; calls must nest, with each exit closing the latest enter.
   */
  private Stack frames = new Stack();
  /**
   * Finished records waiting to be saved; a parent is always pushed after its children because it
   * exits later.
   */
  private Stack records = new Stack();

  private static final Log log = LogFactory.getLog(ProfilingServiceImpl.class);

  private ProfilingRecorder recorder;

  private PlatformTransactionManager transactionManager;

  public ProfilingServiceImpl() {
  }

  public ProfilingServiceImpl(ProfilingRecorder profilingRecorder) {
    setProfilingRecorder(profilingRecorder);
  }

  /**
   * Descriptions over 250 characters keep their first 246 plus "...", so a 300-character text
   * becomes 249 characters.
   */
  public String truncateDescription(String desc) {
    if (desc == null) return null;
    if (desc.length() <= 250) return desc;
    return new StringBuilder(desc.substring(0, 246)).append("...").toString();
  }

  public void enterProfilingRegion(ProfilingType type, String description) {
    log.debug("*ENTER*");
    ProfilingFrame frame = new ProfilingFrame();
    frame.type = type;
    frame.description = truncateDescription(description);
    if (!frames.empty()) {
      frame.parent = (ProfilingFrame) frames.peek();
    }
    frames.push(frame);
    // The start time is taken after the push, so stack bookkeeping is not counted in the duration.
    frame.beginTime = new Date();
  }

  public long exitProfilingRegion(ProfilingResult exitStatus) {
    log.debug("*EXIT*");
    Date now = new Date();
    // Throws EmptyStackException when no region is open.
    ProfilingFrame frame = (ProfilingFrame) frames.pop();
    frame.durationInMs = now.getTime() - frame.beginTime.getTime();
    frame.result = exitStatus;
    ProfilingRecord record = new ProfilingRecord(frame);
    // Child records reach this one through frame.parent.record when they are linked at save time.
    frame.record = record;
    records.push(record);
    // the outermost region has ended: persist everything collected so far
    if (frames.empty()) {
      TransactionStatus transaction = null;
      try {
        DefaultTransactionDefinition transactionDefinition = new DefaultTransactionDefinition(
            TransactionDefinition.PROPAGATION_REQUIRES_NEW);
        transactionDefinition.setReadOnly(false);
        transaction = transactionManager.getTransaction(transactionDefinition);
        saveProfilingData();
        transactionManager.commit(transaction);
      } catch (RuntimeException e) {
        log.error("Profiling data save error.", e);
      } finally {
        if (transaction != null && !transaction.isCompleted()) {
          transactionManager.rollback(transaction);
        }
      }
    }
    return frame.durationInMs;
  }

  public void saveProfilingData() {
    log.debug("SAVING PROFILING DATA");
    List<ProfilingRecord> recordList = new ArrayList<ProfilingRecord>();
    synchronized(records)
    {
      // Popping reverses push order, so each parent lands in the list before its children: A
      // containing B then C yields A, C, B. If this is called while a parent is still open, that
      // parent has no record yet and the child's link stays null.
      while (!records.empty()) {
        ProfilingRecord record = (ProfilingRecord) records.pop();
        if (record.getFrame().parent != null) {
          record.setParent(record.getFrame().parent.record);
        }
        recordList.add(record);
      }

      if (recorder != null && !recordList.isEmpty()) {
        recorder.record(recordList);
      } else {
        log.warn("No recorder set");
      }
    }
  }

  public ProfilingRecorder getProfilingRecorder() {
    return recorder;
  }

  public void setProfilingRecorder(ProfilingRecorder profilingRecorder) {
    log.debug("recorder set: " + profilingRecorder);
    this.recorder = profilingRecorder;
  }

  public void setTransactionManager(AbstractPlatformTransactionManager txManager){
    transactionManager = txManager;
  }

}
