<%@ page contentType="text/html;charset=UTF-8" %>
<%-- The scalable query engine's options. --%>
<% String[] names = {"scalableQueryEngine.enabled", "scalableQueryEngine.url", "scalableQueryEngine.livenessCheck.periodSeconds",
        "scalableQueryEngine.http.read.timeout", "scalableQueryEngine.retry.maxAttempts", "scalableQueryEngine.circuitBreaker.disabled",
        "scalableQueryEngine.circuitBreaker.failureRateThreshold", "scalableQueryEngine.circuitBreaker.slowCallRateThreshold"};
   String[][] options = new String[names.length][];
   for (int i = 0; i < names.length; i++) options[i] = new String[] {names[i], names[i]}; %>
<%@ include file="options.jspf" %>
