<%@ page contentType="text/html;charset=UTF-8" %>
<%@ page import="com.brirenex.ji.adhoc.action.AdhocMonitorInfo, com.brirenex.ji.adhoc.action.AdhocAjaxController.AdhocRequestInfo, org.springframework.web.util.HtmlUtils" %>
<%-- The designer's requests in this session (monitor) and whether the data snapshot is on. --%>
<% AdhocMonitorInfo monitor = (AdhocMonitorInfo) request.getAttribute("monitor"); %>
<html><body>
<p>Snapshot: <%= request.getAttribute("snapshotEnabled") %></p>
<table>
  <tr><th>Request</th><th>Action</th><th>Time (ms)</th><th>Done</th></tr>
<% for (AdhocRequestInfo r : monitor.getRequestList()) { %>
  <tr><td><%= r.getId() %></td><td><%= HtmlUtils.htmlEscape(String.valueOf(r.getParam("action"))) %></td><td><%= r.getTime() %></td><td><%= r.isDone() %></td></tr>
<% } %>
</table>
</body></html>
