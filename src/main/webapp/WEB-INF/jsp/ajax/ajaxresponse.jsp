<%@ page contentType="application/json;charset=UTF-8" trimDirectiveWhitespaces="true" %>
<%-- An ajax answer: the text (JSON) the controller or action left in ajaxResponseModel. --%>
<%= request.getAttribute("ajaxResponseModel") %>
