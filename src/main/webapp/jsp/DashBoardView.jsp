<%@ page contentType="text/html; charset=UTF-8" %>
<%! static String esc(Object o) { return String.valueOf(o).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"); } %>
<html><body><h1>Dashboard</h1>
<pre id="widgetdetails"><%= esc(request.getAttribute("widgetdetails")) %></pre>
<pre id="widgetconfig"><%= esc(request.getAttribute("widgetconfig")) %></pre>
<p>Request reports: <%= request.getAttribute("hasRequestModuleReports") %>; change reports: <%= request.getAttribute("hasChangeModuleReports") %>; layout saved to <%= esc(request.getAttribute("PublishBaseUrl")) %></p>
</body></html>
