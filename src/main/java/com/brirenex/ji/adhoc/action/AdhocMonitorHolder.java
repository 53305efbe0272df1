/*
 * Binds each servlet request to the current thread together with its session's AdhocMonitorInfo.
 * startRequest gets or creates the session monitor and registers the request with it. It then
 * stores the monitor, the request info and the query monitor in thread-local slots. endRequest
 * finishes the request info and clears all three slots, so the two calls must be paired on the
 * same thread. Static getters give code that runs in between access to both objects.
 */
package com.brirenex.ji.adhoc.action;

import com.brirenex.ji.adhoc.service.AdhocEngineServiceImpl;
import com.brirenex.ji.adhoc.service.QueryMonitorHolder;
import com.brirenex.ji.adhoc.service.RequestMonitor;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class AdhocMonitorHolder implements  RequestMonitor{
	
	/**
	 * Session attribute key under which one AdhocMonitorInfo is kept per HTTP session.
	 */
	private static String SESSION_ATTR = "ami";
	
	/**
	 * Holds null for the whole request when the monitor declined to record it, as it does for
	 * getRequestStatus polls.
	 */
	private static ThreadLocal<AdhocAjaxController.AdhocRequestInfo> ariholder = new ThreadLocal<AdhocAjaxController.AdhocRequestInfo>(); 
	private static ThreadLocal<AdhocMonitorInfo> amiholder = new ThreadLocal<AdhocMonitorInfo>();
	
	private AdhocEngineServiceImpl engine;
	
	@Override
	public synchronized void startRequest(HttpServletRequest req,
			HttpServletResponse resp) {
		
		AdhocMonitorInfo ami = (AdhocMonitorInfo) AdhocAjaxController.getSessionAttribute(SESSION_ATTR, req);
		if (ami == null){
			ami = new AdhocMonitorInfo();
			AdhocAjaxController.setSessionAttribute(SESSION_ATTR, ami, req);
		}
		
		amiholder.set(ami);
		// May return null, and that null is also passed to QueryMonitorHolder.
		AdhocAjaxController.AdhocRequestInfo ari =  ami.startRequest(req, resp, getEngine());
		ariholder.set(ari);
		QueryMonitorHolder.setMonitor(ari);
	}

	@Override
	public synchronized void endRequest(HttpServletRequest req,
			HttpServletResponse resp, Exception e) {
		try {
			// Checks for null because status-poll requests never got a request info in
			// startRequest.
			if (ariholder.get() != null) {
				ariholder.get().endRequest(req, resp, e);
			}
		} finally {
			// Done in finally so a pooled thread never carries this request's monitor into a later
			// request, even if the request info's endRequest throws.
			ariholder.remove();
			amiholder.remove();
			QueryMonitorHolder.setMonitor(null);
		}
	}

	public static AdhocAjaxController.AdhocRequestInfo getRequestInfo(){
		return ariholder.get();	
	}
	
	public static AdhocMonitorInfo getMonitor(){
		return amiholder.get();
	}

	public void setEngine(AdhocEngineServiceImpl engine) {
		this.engine = engine;
	}

	public AdhocEngineServiceImpl getEngine() {
		return engine;
	}
}
