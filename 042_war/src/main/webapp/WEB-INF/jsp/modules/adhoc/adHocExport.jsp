<%@ page contentType="text/html;charset=UTF-8" %>
<%-- Export of the designer's view: a temporary report of it, shown in the chosen format. --%>
<html><body>
<form method="post" action="reportGenerator.html">
  <input type="hidden" name="action" value="displayTempReportUnit"/>
  <select name="exportFormat"><option>pdf</option><option>xlsx</option><option>csv</option><option>docx</option></select>
  <input type="submit" value="Export"/>
</form>
</body></html>
