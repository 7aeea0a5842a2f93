<%@ page contentType="text/html; charset=UTF-8" %>
<%! static String esc(Object o) { return String.valueOf(o).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"); } %>
<html><body><h1>Survey e-mails</h1><p><%= esc(request.getAttribute("tabName")) %></p>
<pre id="emailConfig"><%= esc(request.getAttribute("emailConfig")) %></pre>
</body></html>
