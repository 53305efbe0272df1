/*
 * Builds a report execution listener that copies the request type captured in init onto the thread
 * where execution starts, then clears it on that thread when execution ends.
 */
package com.brirenex.ji.engine;

import com.brirenex.jasperserver.api.engine.jasperreports.domain.impl.ReportExecutionListener;
import com.brirenex.jasperserver.api.engine.jasperreports.domain.impl.ReportExecutionListenerFactory;
import com.brirenex.jasperserver.api.engine.jasperreports.domain.impl.ReportUnitRequestBase;
import com.brirenex.jasperserver.api.logging.audit.context.RequestType;
import com.brirenex.jasperserver.api.logging.audit.context.RequestTypeListener;

public class ReportExecutionAuditRequestTypeListenerFactory implements ReportExecutionListenerFactory  {
    private RequestTypeListener requestTypeListener;
    
    public ReportExecutionListener createListener(ReportUnitRequestBase request) {
        return new ReportExecutionAuditRequestTypeListener();
    }

    public RequestTypeListener getRequestTypeListener() {
        return requestTypeListener;
    }

    public void setRequestTypeListener(RequestTypeListener requestTypeListener) {
        this.requestTypeListener = requestTypeListener;
    }
    
    protected class ReportExecutionAuditRequestTypeListener implements ReportExecutionListener {
        private Thread originalThread;
        private RequestType originalRequestType;
        
        /**
         * Must run on the requesting thread before start and end, because it records that thread
         * and its current request type.
         */
        public void init() {
            originalThread = Thread.currentThread();
            originalRequestType = getRequestTypeListener().getRequestType();
        }

        public void start() {
            // On the original thread the value is already in place, so only a different thread
            // receives the copy.
            if (!Thread.currentThread().equals(originalThread)) {
                getRequestTypeListener().setRequestType(originalRequestType);
            }
        }

        public void end(boolean success) {
            if (!Thread.currentThread().equals(originalThread)) {
                // The worker thread's value is set to null rather than restored, and the original
                // thread's value is never changed.
                getRequestTypeListener().setRequestType(null);
            }
        }
    }
}
