<%@ page contentType="text/plain;charset=UTF-8" %><%-- The table designer's test answer: no model, nothing to show. --%>
