<%@ page contentType="text/html;charset=UTF-8" %>
<%@ page import="java.util.Map, org.springframework.web.util.HtmlUtils" %>
<%-- The job's report parameter values (parameterValues), saved with the job (save) or back to its details. --%>
<html><body>
<form method="post" action="<%= HtmlUtils.htmlEscape(String.valueOf(request.getAttribute("flowExecutionUrl"))) %>">
<% Map<String, String[]> values = (Map<String, String[]>) request.getAttribute("parameterValues");
   if (values != null) for (Map.Entry<String, String[]> value : values.entrySet()) for (String v : value.getValue()) { %>
  <label><%= HtmlUtils.htmlEscape(value.getKey()) %> <input type="text" name="<%= HtmlUtils.htmlEscape(value.getKey()) %>" value="<%= HtmlUtils.htmlEscape(String.valueOf(v)) %>"/></label>
<% } %>
  <input type="submit" name="_eventId_save" value="Save"/>
  <input type="submit" name="_eventId_back" value="Back"/>
</form>
</body></html>
