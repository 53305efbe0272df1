<%@ page contentType="text/html;charset=UTF-8" %>
<%@ page import="java.util.List, java.util.Map, org.springframework.web.util.HtmlUtils" %>
<%-- The designer's cached data sets (dsList): an entry's details, clearing one or all (events with id). --%>
<% String url = HtmlUtils.htmlEscape(String.valueOf(request.getAttribute("flowExecutionUrl"))); %>
<html><body>
<table>
<% List<Map<String, Object>> list = (List<Map<String, Object>>) request.getAttribute("dsList");
   if (list != null) for (Map<String, Object> ds : list) { %>
  <tr><td><%= HtmlUtils.htmlEscape(String.valueOf(ds)) %></td>
    <td><form method="post" action="<%= url %>"><input type="hidden" name="id" value="<%= HtmlUtils.htmlEscape(String.valueOf(ds.get("id"))) %>"/>
      <input type="submit" name="_eventId_getDetails" value="Details"/><input type="submit" name="_eventId_clearQuery" value="Clear"/></form></td></tr>
<% } %>
</table>
<form method="post" action="<%= url %>"><input type="submit" name="_eventId_clearAll" value="Clear all"/></form>
</body></html>
