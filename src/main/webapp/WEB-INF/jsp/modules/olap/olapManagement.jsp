<%@ page contentType="text/html;charset=UTF-8" %>
<html><body>
<% Object answer = request.getAttribute("ajaxResponseModel"); if (answer != null) { %><p><%= answer %></p><% } %>
<form method="post" action="flow.html">
  <input type="hidden" name="_flowExecutionKey" value="<%= request.getAttribute("flowExecutionKey") %>"/>
  <button name="_eventId" value="flush">Flush the OLAP cache</button>
</form>
</body></html>
