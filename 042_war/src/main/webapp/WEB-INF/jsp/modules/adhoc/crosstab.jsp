<%@ page contentType="text/html;charset=UTF-8" %>
<%@ page import="com.brirenex.ji.adhoc.view.CrosstabBaseViewModel, com.brirenex.ji.adhoc.presenter.InteractiveEngine, org.springframework.web.util.HtmlUtils" %>
<%-- The crosstab of the designer (viewModel, else the session's engine's): its row and column groups and measures. --%>
<% CrosstabBaseViewModel model = (CrosstabBaseViewModel) request.getAttribute("viewModel");
   if (model == null) model = (CrosstabBaseViewModel) ((InteractiveEngine) session.getAttribute("engine")).getViewModel(); %>
<div id="<%= HtmlUtils.htmlEscape(String.valueOf(model.getViewType())) %>">
<h2><%= HtmlUtils.htmlEscape(String.valueOf(model.getTitle())) %></h2>
<p id="rowGroups"><%= HtmlUtils.htmlEscape(model.getRowGroupsJSON()) %></p>
<p id="columnGroups"><%= HtmlUtils.htmlEscape(model.getColumnGroupsJSON()) %></p>
<p id="measures"><%= HtmlUtils.htmlEscape(model.getMeasuresJSON()) %></p>
</div>
