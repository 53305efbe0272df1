<%@ page contentType="text/html;charset=UTF-8" %>
<%@ page import="java.util.List, com.brirenex.jasperserver.api.metadata.common.domain.Resource, org.springframework.web.util.HtmlUtils" %>
<%-- The repository browser: the folder (folderUri), its subfolders (open) and its resources. --%>
<% String url = HtmlUtils.htmlEscape(String.valueOf(request.getAttribute("flowExecutionUrl"))); %>
<html><body>
<h2><%= HtmlUtils.htmlEscape(String.valueOf(request.getAttribute("folderUri"))) %></h2>
<ul>
<% List<Resource> folders = (List<Resource>) request.getAttribute("folders");
   if (folders != null) for (Resource f : folders) { %>
  <li><a href="<%= url %>&amp;_eventId=open&amp;folderUri=<%= HtmlUtils.htmlEscape(java.net.URLEncoder.encode(f.getURIString(), "UTF-8")) %>"><%= HtmlUtils.htmlEscape(String.valueOf(f.getLabel())) %></a></li>
<% } %>
</ul>
<ul>
<% List<Resource> resources = (List<Resource>) request.getAttribute("resources");
   if (resources != null) for (Resource r : resources) { %>
  <li><%= HtmlUtils.htmlEscape(r.getURIString()) %>: <%= HtmlUtils.htmlEscape(String.valueOf(r.getLabel())) %></li>
<% } %>
</ul>
</body></html>
