<%@ page contentType="text/html;charset=UTF-8" %>
<%@ page import="java.util.Map, org.springframework.web.util.HtmlUtils" %>
<html><body>
<ul>
<% Map<String, String> types = (Map<String, String>) request.getAttribute("resourceTypes");
   if (types != null) for (String key : types.keySet()) { %>
  <li><%= HtmlUtils.htmlEscape(key) %>: <%= HtmlUtils.htmlEscape(types.get(key)) %></li>
<% } %>
</ul>
</body></html>
