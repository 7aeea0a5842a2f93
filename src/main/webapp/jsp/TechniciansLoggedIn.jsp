<%@ page contentType="text/html; charset=UTF-8" import="java.util.List" %>
<%! static String esc(Object o) { return String.valueOf(o).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"); } %>
<html><body><h1>Technicians logged in</h1>
<ul id="technicianArrayList">
<% for (Object tech : (List<?>) request.getAttribute("technicianArrayList")) { List<?> t = (List<?>) tech; %><li id="tech<%= t.get(0) %>"><%= esc(t.get(1)) %></li>
<% } %></ul>
</body></html>
