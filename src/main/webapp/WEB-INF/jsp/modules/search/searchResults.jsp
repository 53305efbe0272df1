<%@ page contentType="text/html;charset=UTF-8" %>
<%@ page import="java.util.List, com.brirenex.jasperserver.search.common.ResourceDetails" %>
<html><body>
<ul>
<% List<ResourceDetails> results = (List<ResourceDetails>) request.getAttribute("results");
   if (results != null) for (ResourceDetails r : results) { %>
  <li><%= r.getURIString() %> (<%= r.getResourceType() %>): <%= r.getLabel() %></li>
<% } %>
</ul>
</body></html>
