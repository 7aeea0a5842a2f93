<%@ page contentType="text/html; charset=UTF-8" %>
<%! static String esc(Object o) { return String.valueOf(o).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"); } %>
<html><body><h1>Share dashboard view</h1>
<pre id="listingData"><%= esc(request.getAttribute("listingData")) %></pre>
</body></html>
