<%@ page contentType="text/html;charset=UTF-8" %>
<%@ page import="org.springframework.web.util.HtmlUtils" %>
<%-- Export of the view it was opened for (advUri, else the designer's under clientKey): a temporary report of it, shown in the chosen format. --%>
<html><body>
<form method="post" action="reportGenerator.html">
  <input type="hidden" name="action" value="displayTempReportUnit"/>
<% for (String name : new String[] {"advUri", "clientKey"}) if (request.getParameter(name) != null) { %>
  <input type="hidden" name="<%= name %>" value="<%= HtmlUtils.htmlEscape(request.getParameter(name)) %>"/>
<% } %>
  <select name="exportFormat"><option>pdf</option><option>xlsx</option><option>csv</option><option>docx</option></select>
  <input type="submit" value="Export"/>
</form>
</body></html>
