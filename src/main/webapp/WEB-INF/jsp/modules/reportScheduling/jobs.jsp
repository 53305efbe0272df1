<%@ page contentType="text/html;charset=UTF-8" %>
<%@ page import="java.util.List, com.brirenex.jasperserver.api.engine.scheduling.domain.ReportJob, org.springframework.web.util.HtmlUtils" %>
<%-- The scheduled jobs (jobs) of the report or options (ownerURI). --%>
<html><body>
<h2><%= HtmlUtils.htmlEscape(String.valueOf(request.getAttribute("ownerURI"))) %></h2>
<ul>
<% List<ReportJob> jobs = (List<ReportJob>) request.getAttribute("jobs");
   if (jobs != null) for (ReportJob job : jobs) { %>
  <li><%= job.getId() %>: <%= HtmlUtils.htmlEscape(String.valueOf(job.getLabel())) %></li>
<% } %>
</ul>
</body></html>
