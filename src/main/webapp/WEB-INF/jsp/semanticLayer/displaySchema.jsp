<%@ page contentType="text/html;charset=UTF-8" %>
<%@ page import="org.springframework.web.util.HtmlUtils" %>
<%-- The schema of the chosen data source's tables, as XML (schemaXML). --%>
<html><body>
<pre id="schemaXML"><%= HtmlUtils.htmlEscape(String.valueOf(request.getAttribute("schemaXML"))) %></pre>
</body></html>
