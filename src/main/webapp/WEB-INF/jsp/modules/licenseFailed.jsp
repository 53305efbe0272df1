<%@ page contentType="text/html;charset=UTF-8" %>
<%-- The licence check failed: the reason and whom to contact, as JILicenseFilter left them in the session. --%>
<html>
<head><title>Licence</title></head>
<body>
<h1>Licence</h1>
<p id="licenseFailedReason">${sessionScope.licenseFailedReason}</p>
<p id="contactMessage">${sessionScope.contactMessage}</p>
</body>
</html>
