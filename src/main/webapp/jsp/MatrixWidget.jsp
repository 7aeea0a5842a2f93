<%@ page contentType="text/html; charset=UTF-8" import="org.json.JSONArray,org.json.JSONObject" %>
<%! static String esc(Object o) { return String.valueOf(o).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"); } %>
<% JSONObject chart = (JSONObject) request.getAttribute("chartdata"); JSONArray data = chart == null ? new JSONArray() : chart.getJSONArray("data"); %>
<html><body><h1><%= chart == null ? "" : esc(chart.get("name")) %></h1>
<table><tr><th><%= chart == null ? "" : esc(chart.get("group_by")) %></th><th>Count</th></tr>
<% for (int i = 0; i < data.length(); i++) { %><tr><td><%= esc(data.getJSONObject(i).get("label")) %></td><td><%= data.getJSONObject(i).get("count") %></td></tr>
<% } %></table>
</body></html>
