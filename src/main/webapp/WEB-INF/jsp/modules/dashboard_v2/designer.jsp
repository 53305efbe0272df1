<%@ page contentType="text/html;charset=UTF-8" %>
<%-- Dashboard designer page. --%>
<html>
<head><title>Dashboard</title></head>
<body id="dashboard_designer"></body>
</html>
