<%@ page contentType="text/html;charset=UTF-8" %>
<%-- The general settings, saved under general.<name>. --%>
<% String[][] options = {{"allowJarFileUpload", "allowJarFileUpload"}}; %>
<%@ include file="options.jspf" %>
