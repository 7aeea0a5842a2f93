<%@ page contentType="text/html; charset=UTF-8" %>
<%! static String esc(Object o) { return String.valueOf(o).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"); } %>
<html><body><h1 id="tabName"><%= esc(request.getAttribute("tabName")) %></h1>
<p>Announcements: <span id="announcehome"><%= esc(request.getAttribute("announcehome")) %></span></p>
<p>Chat error: <span id="chat_error"><%= esc(request.getAttribute("chat_error")) %></span></p>
<p>Channel: <span id="channel_details"><%= esc(request.getAttribute("channel_details")) %></span> of portal <span id="channel_portal"><%= esc(request.getAttribute("channel_portal")) %></span></p>
<p>Open profile: <span id="open_user_profile"><%= esc(request.getAttribute("open_user_profile")) %></span></p>
</body></html>
