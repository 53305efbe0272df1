<%@ page contentType="application/json;charset=UTF-8" trimDirectiveWhitespaces="true" %>
<%@ page import="java.util.Map, org.json.JSONObject" %>
<%-- The answer to saving the report or a copy (response): status, message and the copy's URI. --%>
<%= new JSONObject((Map<?, ?>) request.getAttribute("response")) %>
