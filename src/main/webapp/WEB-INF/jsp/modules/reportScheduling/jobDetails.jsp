<%@ page contentType="text/html;charset=UTF-8" %>
<%@ page import="com.brirenex.jasperserver.api.engine.scheduling.domain.ReportJob, org.springframework.web.util.HtmlUtils" %>
<%-- A scheduled job of the report (reportUnit): its label (job), then its parameters (next) or cancel. --%>
<% ReportJob job = (ReportJob) request.getAttribute("job"); %>
<html><body>
<p>Report: <%= HtmlUtils.htmlEscape(String.valueOf(request.getAttribute("reportUnit"))) %></p>
<form method="post" action="<%= HtmlUtils.htmlEscape(String.valueOf(request.getAttribute("flowExecutionUrl"))) %>">
  <input type="text" name="label" value="<%= job == null || job.getLabel() == null ? "" : HtmlUtils.htmlEscape(job.getLabel()) %>"/>
  <input type="submit" name="_eventId_next" value="Next"/>
  <input type="submit" name="_eventId_cancel" value="Cancel"/>
</form>
</body></html>
