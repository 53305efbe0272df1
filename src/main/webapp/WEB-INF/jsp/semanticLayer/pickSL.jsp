<%@ page contentType="text/html;charset=UTF-8" %>
<%@ page import="java.util.List, org.springframework.web.util.HtmlUtils" %>
<%-- The semantic layers (datasources) whose item groups the designer can start with. --%>
<% List<?> uris = (List<?>) request.getAttribute("datasources"); %>
<html><body>
<form method="post" action="semanticLayerQuery.html">
  <input type="hidden" name="action" value="displayItemGroups"/>
  <select name="slURI">
<% if (uris != null) for (Object uri : uris) { %>    <option><%= HtmlUtils.htmlEscape(String.valueOf(uri)) %></option>
<% } %>  </select>
  <input type="submit" value="Show item groups"/>
</form>
</body></html>
