<%@ page contentType="text/html; charset=UTF-8" import="org.json.JSONArray,org.json.JSONObject" %>
<%! static String esc(Object o) { return String.valueOf(o).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;"); } %>
<html><body><h1>Survey</h1><p><%= esc(request.getAttribute("tabName")) %></p>
<% if (request.getAttribute("message") != null) { %><p id="message"><%= esc(request.getAttribute("message")) %></p><% } %>
<% if (request.getAttribute("survey") != null) { %>
<pre id="survey"><%= esc(request.getAttribute("survey")) %></pre>
<% JSONArray answers = new JSONArray();
   for (Object q : ((JSONObject) request.getAttribute("survey")).optJSONArray("survey_question", new JSONArray())) {
     answers.put(new JSONObject().put("ques_id", ((JSONObject) q).get("ques_id")).put("value", 0).put("max_val", 5));
   } %>
<form method="post" action="<%= request.getContextPath() %>/api/v3/survey_responses/fill_survey_response">
<textarea name="input_data" rows="8" cols="100">{"survey_response_main":{"surveyData":"<%= esc(request.getParameter("surveyData")) %>","locale":"","response_type":1,"response_comment":"","survey_response_answer":<%= esc(answers) %>}}</textarea>
<button type="submit">Submit</button></form>
<% } %>
</body></html>
