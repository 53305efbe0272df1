<%@ page contentType="text/html;charset=UTF-8" %>
<%@ page import="org.springframework.web.util.HtmlUtils" %>
<% Object answer = request.getAttribute("ajaxResponseModel"); %>
<% if (answer != null) { %><%= answer %><% } else { %>
<html><body>
<p>Data sources: <%= HtmlUtils.htmlEscape(String.valueOf(request.getAttribute("dataSourcesJson"))) %></p>
<p>Mode: <%= HtmlUtils.htmlEscape(String.valueOf(request.getAttribute("designerMode"))) %></p>
</body></html>
<% } %>
