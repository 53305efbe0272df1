<%@ include file="/WEB-INF/jsp/ajax/ajaxresponse.jsp" %>
