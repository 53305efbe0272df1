<%@ page contentType="text/html;charset=UTF-8" %>
<%-- The designer's options, saved under adhoc.<name>. --%>
<% String[][] options = {{"canViewQuery", "canViewQuery"}, {"maxAvailableValues", "maxAvailableValues"},
        {"maxResultSetRows", "maxResultSetRows"}, {"maxExecutionTimeSec", "maxExecutionTimeSec"},
        {"domainStrategyEnabled", "domainDataStrategy"}, {"sqlStrategyEnabled", "sqlQueryDataStrategy"},
        {"displayNullAsZeroForAggregateValue", "displayNullAsZeroForAggregateValue"}}; %>
<%@ include file="options.jspf" %>
