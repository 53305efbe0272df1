<%@ page contentType="text/html;charset=UTF-8" %>
<%-- Dashboard export page: the exported dashboard's style and markup. --%>
<html>
<head><title>Dashboard</title><style>${dashboardstyle}</style></head>
<body id="dashboard_exporter">${dashboardmarkup}</body>
</html>
