<%@ page contentType="text/html;charset=UTF-8" %>
<%@ page import="com.brirenex.ji.adhoc.ViewModel, com.brirenex.ji.adhoc.presenter.InteractiveEngine, com.brirenex.ji.adhoc.view.TableViewModel, com.brirenex.ji.adhoc.ViewModelTableColumn, com.brirenex.jasperserver.war.common.SessionAttributeManager, org.springframework.web.util.HtmlUtils" %>
<%-- A report of the designer: the view model the engine made (viewModel, else the session's engine's). --%>
<% ViewModel model = (ViewModel) request.getAttribute("viewModel");
   if (model == null) model = ((InteractiveEngine) SessionAttributeManager.getInstance().getSessionAttribute("engine", request)).getViewModel(); %>
<div id="<%= HtmlUtils.htmlEscape(model.getViewType()) %>">
<h2><%= HtmlUtils.htmlEscape(String.valueOf(model.getTitle())) %></h2>
<% if (model instanceof TableViewModel) { TableViewModel table = (TableViewModel) model; %>
<table><tr><% for (ViewModelTableColumn column : table.getColumns()) { %><th><%= HtmlUtils.htmlEscape(String.valueOf(column.getCurrentDisplayName())) %></th><% } %></tr></table>
<p><%= table.getFlattenedData().size() %> rows</p>
<% } %>
</div>
