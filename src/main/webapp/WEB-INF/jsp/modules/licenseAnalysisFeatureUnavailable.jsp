<%@ page contentType="text/html;charset=UTF-8" %>
<%-- Analysis (OLAP) is not included in the licence. --%>
<html>
<head><title>Licence</title></head>
<body>
<h1>Licence</h1>
<p>Analysis is not included in your licence.</p>
</body>
</html>
