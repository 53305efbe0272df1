<%@ page contentType="text/html;charset=UTF-8" %>
<%-- The AWS settings page: whether this server runs as an AWS marketplace image (isAwsMpProduct). --%>
<html><body>
<p id="isAwsMpProduct"><%= request.getAttribute("isAwsMpProduct") %></p>
</body></html>
