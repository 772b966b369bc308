<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib uri="/WEB-INF/wfr.tld" prefix="wfr" %>
<wfr:adminController/>
<html>
<head>
<meta http-equiv="Content-Type" content="text/html; charset=${wfr:charset()}">
</head>
<body>
</body>
</html>
