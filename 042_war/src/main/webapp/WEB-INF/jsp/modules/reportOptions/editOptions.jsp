<%@ page contentType="text/html;charset=UTF-8" %>
<%@ page import="com.brirenex.ji.report.options.metadata.ReportOptions, org.springframework.web.util.HtmlUtils" %>
<% ReportOptions options = (ReportOptions) request.getAttribute("reportOptions"); %>
<html><body>
<p>Report: <%= HtmlUtils.htmlEscape(String.valueOf(request.getAttribute("reportUnit"))) %></p>
<form method="post" action="<%= HtmlUtils.htmlEscape(String.valueOf(request.getAttribute("flowExecutionUrl"))) %>">
  <input type="text" name="label" value="<%= options == null ? "" : HtmlUtils.htmlEscape(options.getLabel()) %>"/>
  <input type="text" name="description" value="<%= options == null || options.getDescription() == null ? "" : HtmlUtils.htmlEscape(options.getDescription()) %>"/>
  <input type="submit" name="_eventId_save" value="Save"/>
  <input type="submit" name="_eventId_cancel" value="Cancel"/>
</form>
</body></html>
