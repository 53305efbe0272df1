<%@ page contentType="text/html;charset=UTF-8" %>
<%@ page import="java.util.List, com.brirenex.jasperserver.api.metadata.common.domain.Resource, org.springframework.web.util.HtmlUtils" %>
<html><body>
<ul>
<% List<Resource> reports = (List<Resource>) request.getAttribute("reports");
   if (reports != null) for (Resource r : reports) { %>
  <li><%= HtmlUtils.htmlEscape(r.getURIString()) %>: <%= HtmlUtils.htmlEscape(String.valueOf(r.getLabel())) %></li>
<% } %>
</ul>
</body></html>
