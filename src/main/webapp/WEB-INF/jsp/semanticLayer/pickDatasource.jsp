<%@ page contentType="text/html;charset=UTF-8" %>
<%@ page import="java.util.List, org.springframework.web.util.HtmlUtils" %>
<%-- The SQL data sources (datasources; none found leaves it null) whose tables make a schema. --%>
<% List<String> uris = (List<String>) request.getAttribute("datasources"); %>
<html><body>
<form method="post" action="semanticLayer.html">
  <input type="hidden" name="action" value="displaySchema"/>
  <select name="datasourceURI">
<% if (uris != null) for (String uri : uris) { %>    <option><%= HtmlUtils.htmlEscape(uri) %></option>
<% } %>  </select>
  <input type="submit" value="Show schema"/>
</form>
</body></html>
