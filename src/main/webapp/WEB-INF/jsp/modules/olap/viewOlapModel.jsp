<%@ page contentType="text/html;charset=UTF-8" %>
<%-- OLAP view page. --%>
<html>
<head><title>OLAP View</title></head>
<body id="olap_view"></body>
</html>
