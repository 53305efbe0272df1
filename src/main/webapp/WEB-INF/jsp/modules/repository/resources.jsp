<%@ page contentType="text/html;charset=UTF-8" %>
<%@ page import="java.util.List, java.util.Map, com.brirenex.jasperserver.api.metadata.common.domain.Resource, org.springframework.web.util.HtmlUtils" %>
<%-- The reports (resources) with their options under them (reportOptionsMap); expand shows one report's options. --%>
<% String url = HtmlUtils.htmlEscape(String.valueOf(request.getAttribute("flowExecutionUrl")));
   Map<String, List<Resource>> options = (Map<String, List<Resource>>) request.getAttribute("reportOptionsMap"); %>
<html><body>
<ul>
<% List<Resource> resources = (List<Resource>) request.getAttribute("resources");
   if (resources != null) for (Resource r : resources) { String uri = HtmlUtils.htmlEscape(r.getURIString()); %>
  <li><a href="<%= url %>&amp;_eventId=expand&amp;expandedReportOptions=<%= uri %>"><%= uri %></a>: <%= HtmlUtils.htmlEscape(String.valueOf(r.getLabel())) %>
<% if (options != null && options.get(r.getURIString()) != null && r.getURIString().equals(request.getAttribute("expandedReportOptions"))) { %><ul>
<% for (Resource o : options.get(r.getURIString())) { %>    <li><%= HtmlUtils.htmlEscape(o.getURIString()) %>: <%= HtmlUtils.htmlEscape(String.valueOf(o.getLabel())) %></li>
<% } %></ul><% } %></li>
<% } %>
</ul>
</body></html>
