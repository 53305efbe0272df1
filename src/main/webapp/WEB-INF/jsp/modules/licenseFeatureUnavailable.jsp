<%@ page contentType="text/html;charset=UTF-8" %>
<%-- A feature the licence does not include; unavaibleFeature is the message key the caller left in the session. --%>
<html>
<head><title>Licence</title></head>
<body>
<h1>Licence</h1>
<p id="unavaibleFeature">${sessionScope.unavaibleFeature}</p>
</body>
</html>
