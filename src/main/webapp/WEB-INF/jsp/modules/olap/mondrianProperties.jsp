<%@ page contentType="text/html;charset=UTF-8" %>
<%@ page import="java.util.Map" %>
<html><body>
<table>
<% Map<?, ?> properties = (Map<?, ?>) request.getAttribute("properties");
   if (properties != null) for (Map.Entry<?, ?> p : properties.entrySet()) { %>
  <tr><td><%= p.getKey() %></td><td><%= p.getValue() %></td></tr>
<% } %>
</table>
<form method="post" action="flow.html">
  <input type="hidden" name="_flowExecutionKey" value="<%= request.getAttribute("flowExecutionKey") %>"/>
  <input name="key"/> <input name="value"/> <button name="_eventId" value="save">Save</button>
</form>
</body></html>
