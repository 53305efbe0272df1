<%@ page contentType="text/html;charset=UTF-8" %>
<%@ page import="org.springframework.web.util.HtmlUtils" %>
<%-- The user manager: the users of an organization (getUsers: tenantId, text) and one user's update (updateUser:
     tenantId, userName, fullName, enabled); each call answers ajaxResponseModel. --%>
<% Object answer = request.getAttribute("ajaxResponseModel"); %>
<% if (answer != null) { response.setContentType("application/json;charset=UTF-8"); %><%= answer %><% } else { String url = HtmlUtils.htmlEscape(String.valueOf(request.getAttribute("flowExecutionUrl"))); %>
<html><body>
<form method="post" action="<%= url %>">
  <input type="text" name="tenantId"/><input type="text" name="text"/>
  <input type="submit" name="_eventId_getUsers" value="Find"/>
</form>
<form method="post" action="<%= url %>">
  <input type="text" name="tenantId"/><input type="text" name="userName"/><input type="text" name="fullName"/>
  <input type="checkbox" name="enabled" value="true"/>
  <input type="submit" name="_eventId_updateUser" value="Update"/>
</form>
</body></html>
<% } %>
