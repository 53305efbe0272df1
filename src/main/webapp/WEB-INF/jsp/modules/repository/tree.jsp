<%@ page contentType="text/html;charset=UTF-8" %>
<%@ page import="java.util.List, java.util.Map, com.brirenex.jasperserver.api.metadata.common.domain.Resource, org.springframework.web.util.HtmlUtils" %>
<%-- The repository browser: the folder (folderUri), its subfolders (open) and its resources, each with its children
     (children: a report's options). --%>
<% String url = HtmlUtils.htmlEscape(String.valueOf(request.getAttribute("flowExecutionUrl")));
   Map<String, List<Resource>> children = (Map<String, List<Resource>>) request.getAttribute("children"); %>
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
  <li><%= HtmlUtils.htmlEscape(r.getURIString()) %>: <%= HtmlUtils.htmlEscape(String.valueOf(r.getLabel())) %>
<% if (children != null && children.get(r.getURIString()) != null) { %><ul>
<% for (Resource c : children.get(r.getURIString())) { %>    <li><%= HtmlUtils.htmlEscape(c.getURIString()) %>: <%= HtmlUtils.htmlEscape(String.valueOf(c.getLabel())) %></li>
<% } %></ul><% } %></li>
<% } %>
</ul>
</body></html>
