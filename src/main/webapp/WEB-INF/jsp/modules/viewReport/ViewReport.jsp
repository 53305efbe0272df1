<%@ page contentType="text/html;charset=UTF-8" %>
<%@ page import="com.brirenex.jasperserver.api.engine.jasperreports.domain.impl.ReportUnitResult, org.springframework.web.util.HtmlUtils" %>
<%-- The report viewer: the report (reportUnit) and its filled pages (reportResult); a legacy ad hoc report unit is
     not run (isAdhocReportUnit). Saving the report or a copy (folder, name, description, overwrite) answers saveResponse. --%>
<% ReportUnitResult result = (ReportUnitResult) request.getAttribute("reportResult"); %>
<html><body>
<h2><%= HtmlUtils.htmlEscape(String.valueOf(request.getAttribute("reportUnit"))) %></h2>
<% if (Boolean.TRUE.equals(request.getAttribute("isAdhocReportUnit"))) { %><p>This ad hoc report must be opened in the designer and saved as a view.</p><% } %>
<% if (result != null) { %><p><%= result.getJasperPrint().getPages().size() %> pages</p><% } %>
<form method="post" action="<%= HtmlUtils.htmlEscape(String.valueOf(request.getAttribute("flowExecutionUrl"))) %>">
  <input type="text" name="folder"/><input type="text" name="name"/><input type="text" name="description"/>
  <input type="checkbox" name="overwrite" value="true"/>
  <input type="submit" name="_eventId_saveReport" value="Save"/>
  <input type="submit" name="_eventId_saveReportAs" value="Save as"/>
  <input type="submit" name="_eventId_saveDataSnapshot" value="Save data"/>
  <input type="submit" name="_eventId_close" value="Close"/>
</form>
</body></html>
