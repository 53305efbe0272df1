<%@ page contentType="text/html;charset=UTF-8" %>
<%@ page import="com.brirenex.ji.adhoc.presenter.InteractiveEngine, com.brirenex.jasperserver.war.common.SessionAttributeManager, org.springframework.web.util.HtmlUtils" %>
<%-- The designer of the session's engine (under the request's client key): its view's mode and source (reportURI), the
     main view of the view type (mainViewName), whose reports the designer's ajax controllers answer, and the filters
     (events initFilters, setFilters). --%>
<% InteractiveEngine engine = (InteractiveEngine) SessionAttributeManager.getInstance().getSessionAttribute("engine", request);
   String url = HtmlUtils.htmlEscape(String.valueOf(request.getAttribute("flowExecutionUrl")));
   Object mainView = request.getAttribute("mainViewName"); %>
<html><body>
<p id="mode"><%= engine == null ? "" : HtmlUtils.htmlEscape(engine.getState().getMode()) %></p>
<p id="reportURI"><%= HtmlUtils.htmlEscape(String.valueOf(request.getAttribute("reportURI"))) %></p>
<% if (mainView != null) { %><jsp:include page='<%= "/WEB-INF/jsp/" + mainView + ".jsp" %>'/><% } %>
<form method="post" action="<%= url %>">
  <input type="submit" name="_eventId_initFilters" value="Filters"/>
  <input type="submit" name="_eventId_setFilters" value="Apply"/>
</form>
</body></html>
