<%@ page contentType="text/html;charset=UTF-8" %>
<%@ page import="java.util.Collection, java.util.Collections, java.util.Map, com.brirenex.ji.report.options.metadata.ReportOptions, org.springframework.web.util.HtmlUtils" %>
<% ReportOptions options = (ReportOptions) request.getAttribute("reportOptions"); %>
<html><body>
<p>Report: <%= HtmlUtils.htmlEscape(String.valueOf(request.getAttribute("reportUnit"))) %></p>
<form method="post" action="<%= HtmlUtils.htmlEscape(String.valueOf(request.getAttribute("flowExecutionUrl"))) %>">
  <input type="text" name="label" value="<%= options == null ? "" : HtmlUtils.htmlEscape(options.getLabel()) %>"/>
  <input type="text" name="description" value="<%= options == null || options.getDescription() == null ? "" : HtmlUtils.htmlEscape(options.getDescription()) %>"/>
<% Map<String, Object> values = options == null ? null : options.getInputValues();
   if (values != null) for (Map.Entry<String, Object> value : values.entrySet())
     for (Object v : value.getValue() instanceof Collection ? (Collection<?>) value.getValue() : Collections.singleton(value.getValue())) { %>
  <label><%= HtmlUtils.htmlEscape(value.getKey()) %> <input type="text" name="<%= HtmlUtils.htmlEscape(value.getKey()) %>" value="<%= HtmlUtils.htmlEscape(String.valueOf(v)) %>"/></label>
<% } %>
  <input type="submit" name="_eventId_save" value="Save"/>
  <input type="submit" name="_eventId_cancel" value="Cancel"/>
</form>
</body></html>
