<%@ page contentType="text/html;charset=UTF-8" %>
<%@ page import="com.brirenex.ji.adhoc.AdhocState, org.springframework.web.util.HtmlUtils" %>
<%-- The dashboard viewer: the dashboard (dashboardResource) and its state (dashboardState). --%>
<% AdhocState state = (AdhocState) request.getAttribute("dashboardState"); %>
<html><body id="dashboard_viewer">
<h2><%= state == null ? "" : HtmlUtils.htmlEscape(String.valueOf(state.getTitle())) %></h2>
<p id="dashboardResource"><%= HtmlUtils.htmlEscape(String.valueOf(request.getAttribute("dashboardResource"))) %></p>
</body></html>
