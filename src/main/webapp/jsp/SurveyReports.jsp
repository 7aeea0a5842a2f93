<%@ page contentType="text/html; charset=UTF-8" %>
<html><body><h1>Survey reports</h1><p><%= request.getAttribute("tabName") %></p></body></html>
