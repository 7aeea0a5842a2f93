<%@ page contentType="text/html; charset=UTF-8" %>
<html><body><h1>Not authorised</h1><p>You are not allowed to do this.</p></body></html>
