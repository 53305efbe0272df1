<%@ page contentType="text/html;charset=UTF-8" %>
<%@ page import="org.springframework.web.util.HtmlUtils" %>
<%-- The designer's data: a topic (realm, reportType), a domain (realm, selectedReportType), an OLAP connection (realm)
     and cube, or a new dashboard. --%>
<% String url = HtmlUtils.htmlEscape(String.valueOf(request.getAttribute("flowExecutionUrl"))); %>
<html><body>
<form method="post" action="<%= url %>">
  <input type="text" name="realm"/>
  <select name="reportType"><option>table</option><option>crosstab</option><option>ichart</option></select>
  <input type="submit" name="_eventId_topic" value="Topic"/>
  <select name="selectedReportType"><option>table</option><option>crosstab</option><option>ichart</option></select>
  <input type="submit" name="_eventId_domain" value="Domain"/>
  <input type="text" name="cube"/>
  <input type="submit" name="_eventId_olap" value="OLAP"/>
</form>
<form method="post" action="<%= url %>">
  <input type="hidden" name="createNew" value="true"/>
  <input type="submit" name="_eventId_dashboard" value="Dashboard"/>
</form>
</body></html>
