<%@ page contentType="text/html;charset=UTF-8" %>
<%@ page import="java.util.List, com.brirenex.ji.adhoc.CrosstabViewModel, com.brirenex.ji.adhoc.converter.JsonConverterUtils, com.brirenex.ji.adhoc.presenter.InteractiveEngine, com.brirenex.jasperserver.war.common.SessionAttributeManager, org.springframework.web.util.HtmlUtils" %>
<%-- The crosstab of the designer (viewModel, else the session's engine's), as the designer's client shows it: its header
     rows, then each detail row's row group headers and measure cells (an empty header keeps its place),
     headers and cells escaped as the designer's JSON writes them (its &nbsp; a no-break space). --%>
<% CrosstabViewModel model = (CrosstabViewModel) request.getAttribute("viewModel");
   if (model == null) model = (CrosstabViewModel) ((InteractiveEngine) SessionAttributeManager.getInstance().getSessionAttribute("engine", request)).getViewModel(); %>
<div id="<%= HtmlUtils.htmlEscape(String.valueOf(model.getViewType())) %>">
<h2><%= HtmlUtils.htmlEscape(String.valueOf(model.getTitle())) %></h2>
<table>
<% for (List<CrosstabViewModel.CrosstabHeader> headers : model.getHeaderRows()) { %><tr><% for (CrosstabViewModel.CrosstabHeader h : headers) { %><th><%= h == null ? "" : JsonConverterUtils.escapeValue(String.valueOf(h.getLabel()), true) %></th><% } %></tr>
<% } for (CrosstabViewModel.CrosstabRow row : model.getDetailRows()) { %><tr><% for (CrosstabViewModel.CrosstabHeader h : row.getRowHeaders()) { %><th><%= h == null ? "" : JsonConverterUtils.escapeValue(String.valueOf(h.getLabel()), true) %></th><% } for (CrosstabViewModel.CrosstabCell c : row.getCells()) { %><td><%= JsonConverterUtils.escapeValue(c.getCellValue(), true) %></td><% } %></tr>
<% } %></table>
</div>
