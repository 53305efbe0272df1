<%@ page contentType="text/html;charset=UTF-8" %>
<%@ page import="org.springframework.web.util.HtmlUtils" %>
<% Object answer = request.getAttribute("ajaxResponseModel"); %>
<% if (answer != null) { %><%= answer %><% } else { %>
<html><body>
<p>Topic: <%= HtmlUtils.htmlEscape(String.valueOf(request.getAttribute("slReportUnitLabel"))) %></p>
<p>Mode: <%= HtmlUtils.htmlEscape(String.valueOf(request.getAttribute("wizardMode"))) %></p>
</body></html>
<% } %>
