<%@ page contentType="text/html;charset=UTF-8" %>
<%@ page import="com.brirenex.ji.adhoc.DashboardViewModel, com.brirenex.ji.adhoc.presenter.InteractiveEngine, com.brirenex.jasperserver.war.common.SessionAttributeManager, org.springframework.web.util.HtmlUtils" %>
<%-- The dashboard of the designer (viewModel, else the session's dashboard engine's): its title, layout and frames. --%>
<% DashboardViewModel model = (DashboardViewModel) request.getAttribute("viewModel");
   if (model == null) model = (DashboardViewModel) ((InteractiveEngine) SessionAttributeManager.getInstance().getSessionAttribute("dashboardEngine", request)).getViewModel(); %>
<div id="dashboard">
<h2><%= HtmlUtils.htmlEscape(model.getHasTitle() ? String.valueOf(model.getTitle()) : model.getPlaceholderTitle()) %></h2>
<p>Layout: <%= HtmlUtils.htmlEscape(String.valueOf(model.getLayoutSize())) %>; frames: <%= model.getContentFrames() == null ? 0 : model.getContentFrames().size() %>
  content, <%= model.getControlFrames() == null ? 0 : model.getControlFrames().size() %> controls</p>
</div>
