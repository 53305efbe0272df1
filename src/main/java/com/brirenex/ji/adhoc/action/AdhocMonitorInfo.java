/*
 * Keeps one session's history of ad hoc requests in arrival order, each created with the list
 * position it gets. startRequest appends requests, while getRequestList and visitRequests read the
 * newest ones. cancelPreviousQueries walks forward from the last index it cancelled and remembers
 * where it stopped.
 */
package com.brirenex.ji.adhoc.action;

import com.brirenex.ji.adhoc.service.AdhocEngineServiceImpl;

import java.io.Serializable;
import java.util.LinkedList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class AdhocMonitorInfo implements Serializable{
	
	private int reqId;
	private int auditStepId = 0;

	private int lastRequestIdCanceled = 0;
	
	private LinkedList<AdhocAjaxController.AdhocRequestInfo> reqList = new LinkedList<AdhocAjaxController.AdhocRequestInfo>();
	
	private int maxRequests = 5;
		
	public synchronized AdhocAjaxController.AdhocRequestInfo startRequest(HttpServletRequest req,
			HttpServletResponse resp, AdhocEngineServiceImpl engine) {
		
		String action = req.getParameter("action");
		
		// Status polls are neither recorded nor counted, and callers get null.
		if (action.equals("getRequestStatus"))
			return null;
		
		// The list size before the append is passed in, e.g. 2 for the third recorded request,
		// which equals the index the request then occupies.
		AdhocAjaxController.AdhocRequestInfo reqInfo = new AdhocAjaxController.AdhocRequestInfo(req, resp, this, engine, reqList.size());
		
		reqInfo.logStart();
		
		reqList.add(reqInfo);
		
		return reqInfo;
	}

	public void setMaxRequests(int maxRequests) {
		this.maxRequests = maxRequests;
	}

	public int getAuditStepId() {
		// Pre-increment, so the first call returns 1, the next 2.
		return ++auditStepId;
	}

	public List<AdhocAjaxController.AdhocRequestInfo> getRequestList() {
		// A view of at most maxRequests newest entries: with 7 requests and max 5 it covers
		// indexes 2 to 6, and with 3 requests all of them.
		return reqList.subList(Math.max(reqList.size() - maxRequests, 0), reqList.size());
	}
	
	public synchronized void cancelPreviousQueries(int lastRequestIdToCancel){
		// Starts one past the last cancelled position, e.g. stored 2 and argument 5 visits indexes
		// 3, 4 and 5.
		for (int i = lastRequestIdCanceled + 1; i <= lastRequestIdToCancel; i++){
			AdhocAjaxController.AdhocRequestInfo r = reqList.get(i);
			if (r.getId() <= lastRequestIdToCancel )
				r.cancelRunningQuery();
		}
		
		lastRequestIdCanceled = lastRequestIdToCancel;
	}
	
	public synchronized void visitRequests(int maxRequests, AdhocAjaxController.RequestVisitor visitor){
		int last = reqList.size() - 1;
		// Newest first; stops after maxRequests entries (the parameter, not the field), at index
		// 0, or when the visitor returns false. With 4 entries and 2 it visits 3 then 2.
		for (int i = last; i > last - maxRequests && i >= 0; i--) {
			if (!visitor.visit(reqList.get(i)))
				break;
		}	
	}
}
