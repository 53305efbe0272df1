<%@ page contentType="text/html;charset=UTF-8" %>
<%-- The login form; singleOrganization (session) hides the organization field. --%>
<html>
<head><title>Login</title></head>
<body>
<form method="post" action="j_spring_security_check">
  <input type="text" name="j_username"/>
  <input type="password" name="j_password"/>
  <% if (!Boolean.TRUE.equals(session.getAttribute("singleOrganization"))) { %><input type="text" name="orgId"/><% } %>
  <input type="submit" value="Login"/>
</form>
</body>
</html>
