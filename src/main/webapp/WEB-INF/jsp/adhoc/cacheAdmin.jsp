<%@ page contentType="text/html;charset=UTF-8" %>
<%@ page import="com.brirenex.commons.datarator.CachedData, com.brirenex.commons.datarator.DataSetCache, org.springframework.web.util.HtmlUtils" %>
<%-- The engine's cached data sets (cache): details, delete one, clear all. --%>
<% DataSetCache cache = (DataSetCache) request.getAttribute("cache"); %>
<html><body>
<table>
  <tr><th>Query</th><th>State</th><th>Rows</th><th>Used</th><th></th></tr>
<% for (CachedData data : cache.getDataSets()) { String id = HtmlUtils.htmlEscape(data.getId()); %>
  <tr><td><a href="cacheAdmin.html?action=viewDetail&amp;id=<%= id %>"><%= HtmlUtils.htmlEscape(String.valueOf(data.getCacheKey())) %></a></td>
    <td><%= data.getState() %></td><td><%= data.getRowCount() %></td><td><%= data.getTimesUsed() %></td>
    <td><form method="post" action="cacheAdmin.html"><input type="hidden" name="action" value="delete"/><input type="hidden" name="id" value="<%= id %>"/><input type="submit" value="Delete"/></form></td></tr>
<% } %>
</table>
<form method="post" action="cacheAdmin.html"><input type="hidden" name="action" value="clearAll"/><input type="submit" value="Clear all"/></form>
</body></html>
