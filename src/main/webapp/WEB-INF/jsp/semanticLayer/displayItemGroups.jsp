<%@ page contentType="text/html;charset=UTF-8" %>
<%@ page import="com.brirenex.commons.semantic.ItemGroup, com.brirenex.commons.semantic.impl.SchemaImpl, org.springframework.web.util.HtmlUtils" %>
<%-- The item groups of the chosen semantic layer (schema): one of them starts the designer (launchAdHoc). --%>
<% SchemaImpl schema = (SchemaImpl) request.getAttribute("schema"); %>
<html><body>
<form method="post" action="semanticLayerQuery.html">
  <input type="hidden" name="action" value="launchAdHoc"/>
<% for (Object o : schema.getItemGroups()) { ItemGroup group = (ItemGroup) o; %>
  <label><input type="radio" name="selectedGroup" value="<%= HtmlUtils.htmlEscape(group.getId()) %>"/><%= HtmlUtils.htmlEscape(String.valueOf(group.getLabel())) %></label>
<% } %>
  <select name="reportType"><option>table</option><option>crosstab</option><option>ichart</option></select>
  <input type="submit" value="Start"/>
</form>
</body></html>
