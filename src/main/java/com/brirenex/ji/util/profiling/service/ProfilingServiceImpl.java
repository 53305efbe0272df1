/*
 * Times nested regions of work on each thread and saves them once the outermost region ends.
 * enterProfilingRegion pushes a frame on the thread's frame stack, with the frame below it as its
 * parent. exitProfilingRegion pops the top frame, sets its duration and result, and turns it into
 * a ProfilingRecord on the thread's record stack. When the frame stack becomes empty,
 * saveProfilingData drains the records, links each one to its parent's record and hands the list
 * to the recorder in a new transaction. Enter and exit calls must pair on the same thread, or pop
 * throws EmptyStackException.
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
import org.springframework.transaction.annotation.Transactional;
import org.springframework.transaction.support.AbstractPlatformTransactionManager;
import org.springframework.transaction.support.DefaultTransactionDefinition;

@Transactional
public class ProfilingServiceImpl implements ProfilingService {
    /**
     * Each thread keeps its own stack of open regions and its own stack of pending records.
     */
    private static final ThreadLocal<Stack<ProfilingFrame>> threadFrames = new ThreadLocal<Stack<ProfilingFrame>>() {
        @Override
        protected Stack<ProfilingFrame> initialValue() {
            return new Stack<ProfilingFrame>();
        }
    };
    /**
     * Both stacks are static, so every instance used on one thread shares the same frames and
     * records.
     */
    private static final ThreadLocal<Stack<ProfilingRecord>> threadRecords = new ThreadLocal<Stack<ProfilingRecord>>() {
        @Override
        protected Stack<ProfilingRecord> initialValue() {
            return new Stack<ProfilingRecord>();
        }
    };
    private static final Log log = LogFactory.getLog(ProfilingServiceImpl.class);
    private ProfilingRecorder recorder;
    private PlatformTransactionManager transactionManager;

    public ProfilingServiceImpl() {}

    public ProfilingServiceImpl(ProfilingRecorder r) {
        setProfilingRecorder(r);
    }
    /**
     * Caps descriptions at 1000 characters: a 1500-character text keeps its first 997 characters
     * plus "...", exactly 1000; null passes through unchanged.
     */
    String truncateDescription(String desc) {
        if (desc==null)
            return null;
        if (desc.length() <= 1000)
            return desc;
        return new StringBuilder(desc.substring(0,997)).append("...").toString();
    }

    public void enterProfilingRegion(ProfilingType type, String description) {
        log.debug("*ENTER*");
        Stack<ProfilingFrame> frames = threadFrames.get();
        ProfilingFrame frame = new ProfilingFrame();
        frame.type = type;
        frame.description = truncateDescription(description);
        // The frame on top is the region still open on this thread, so it becomes the parent; the
        // first region on an empty stack has none.
        if (!frames.empty()) {
            frame.parent = frames.peek();
        }
        frames.push(frame);
        frame.beginTime = new Date();
    }

    /**
     * @return duration in ms
     */
    public long exitProfilingRegion(ProfilingResult exitStatus) {
        log.debug("*EXIT*");
        Date now = new Date();
        Stack<ProfilingFrame> frames = threadFrames.get();
        Stack<ProfilingRecord> records = threadRecords.get();

        ProfilingFrame frame = frames.pop();
        // Wall-clock milliseconds: a frame that began at time t and exits at t+42 gets 42.
        frame.durationInMs = now.getTime() - frame.beginTime.getTime();
        frame.result = exitStatus;

        // Move the frame collection straight into the records
        ProfilingRecord record = new ProfilingRecord(frame);   // convenience processing in frame->record constructor
        // Stored so that child records, which exit and are pushed before this one, can reach it
        // through frame.parent.record when the records are saved.
        frame.record = record;
        records.push(record);
        // Only the outermost exit saves; inner exits only add to the thread's record stack.
        if (frames.empty()) {
            // Outermost region finished: save the collected records in a new transaction
            TransactionStatus txStatus = null;
            try {
                // REQUIRES_NEW suspends any transaction the caller has open, so the profiling save
                // commits or rolls back on its own.
                DefaultTransactionDefinition defTxDefn = new DefaultTransactionDefinition(TransactionDefinition.PROPAGATION_REQUIRES_NEW);
                defTxDefn.setReadOnly(false);
                // If no transaction manager has been set, the NullPointerException here is caught
                // below before saveProfilingData runs, so the records stay on the stack until a
                // later outermost exit.
                txStatus = transactionManager.getTransaction(defTxDefn);
                saveProfilingData();
                transactionManager.commit(txStatus);
            } catch (RuntimeException e) {
                // The exception is logged and not rethrown, so a failed save never interrupts the
                // profiled code; records already popped by saveProfilingData are dropped.
                log.error("Profiling data save error.",e);
            } finally {
                // Rolls back only when commit did not finish, for example when saving threw first.
                if (txStatus != null && !txStatus.isCompleted()) {
                    transactionManager.rollback(txStatus);
                }
            }
        }
        // The duration of the region just closed, whether or not the save succeeded.
        return frame.durationInMs;
    }
    public void saveProfilingData() {
        // clear up and save the info.
        log.debug("SAVING PROFILING DATA");
        Stack<ProfilingRecord> records = threadRecords.get();
        List<ProfilingRecord> recordList = new ArrayList<ProfilingRecord>();
        synchronized(records) { 
            // Popping returns records in reverse order of exit: if A contains B, B is pushed first
            // and A last, so the list is [A, B] and each parent comes before its children.
            while (!records.empty()) {
                ProfilingRecord record = records.pop(); 
                if ( record.getFrame().parent != null)
                    record.setParent(record.getFrame().parent.record);  	// connect engines frame parents to db records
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

    public void setProfilingRecorder(ProfilingRecorder r) {
        log.debug("recorder set: " + r);
        recorder = r;
    }

    public void setTransactionManager(AbstractPlatformTransactionManager txManager) {
        transactionManager = txManager;
    }
}
