<%@ page contentType="text/html;charset=UTF-8" %>
<%@ page import="com.brirenex.commons.datarator.CachedData, org.springframework.web.util.HtmlUtils" %>
<%-- One cached data set (dataset; none for an unknown id). --%>
<% CachedData data = (CachedData) request.getAttribute("dataset"); %>
<html><body>
<% if (data == null) { %><p>No such data set.</p><% } else { %>
<p>Query: <%= HtmlUtils.htmlEscape(String.valueOf(data.getCacheKey())) %></p>
<p>State: <%= data.getState() %>, rows: <%= data.getRowCount() %>, bytes: <%= data.getBytesUsed() %>, used: <%= data.getTimesUsed() %></p>
<p>Query time: <%= data.getQueryTime() %> ms, fetch time: <%= data.getFetchTime() %> ms</p>
<% } %>
<a href="cacheAdmin.html?action=view">Back</a>
</body></html>
