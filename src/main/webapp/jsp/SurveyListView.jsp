<%@ page contentType="text/html; charset=UTF-8" %>
<html><body><h1>Surveys</h1><p><%= request.getAttribute("tabName") %></p>
<p>User group limit: <span id="UGLimit"><%= request.getAttribute("UGLimit") %></span>; user cap: <span id="UserCapLimit"><%= request.getAttribute("UserCapLimit") %></span></p>
</body></html>
