<%@ page contentType="text/html;charset=UTF-8" %>
<%-- Dashboard viewer page; dashboardparams is the JSON of the dashboard's parameters. --%>
<html>
<head><title>Dashboard</title></head>
<body id="dashboard_viewer"><script type="application/json" id="dashboardparams">${dashboardparams}</script></body>
</html>
