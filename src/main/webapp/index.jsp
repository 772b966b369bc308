<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib uri="/WEB-INF/wfr.tld" prefix="wfr" %>
<wfr:controller>
<html>
<head>
<meta http-equiv="Content-Type" content="text/html; charset=${wfr:charset()}">
<title><wfr:message key="{0}" useProperties="false"><wfr:param value="${wfr:type()}"/></wfr:message></title>
</head>
<body>
</body>
</html>
</wfr:controller>
