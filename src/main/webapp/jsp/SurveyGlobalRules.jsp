<%@ page contentType="text/html; charset=UTF-8" %>
<%! static String esc(Object o) { return String.valueOf(o).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"); } %>
<html><body><h1>Survey global rules</h1><p><%= esc(request.getAttribute("tabName")) %></p>
<pre id="globalRules"><%= esc(request.getAttribute("globalRules")) %></pre>
</body></html>
