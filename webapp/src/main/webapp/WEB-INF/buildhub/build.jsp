<%@ page contentType="text/html; charset=UTF-8" import="java.util.*,net.veltano.neo.buildhub.core.model.Build,net.veltano.neo.buildhub.core.model.Event" %>
<%!
    static String esc(Object o) {
        return o == null ? "" : o.toString().replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
%>
<% Build b = (Build) request.getAttribute("it"); %>
<!DOCTYPE html>
<html>
<head><title>build <%= esc(b.getShortName()) %></title></head>
<body>
<h1>Build <%= esc(b.getName()) %></h1>
<p>begin: <%= esc(b.getBegin()) %>, end: <%= esc(b.getEnd()) %>, status: <span class="status"><%= esc(b.getStatus()) %></span></p>
<h2>Properties</h2>
<table>
<% for (Map.Entry<String, String> e : new TreeMap<>(b.getPropertyMap()).entrySet()) { %>
  <tr><td><%= esc(e.getKey()) %></td><td><%= esc(e.getValue()) %></td></tr>
<% } %>
</table>
<h2>Events</h2>
<table>
<% for (Event e : b.getEventList()) { %>
  <tr><td><%= esc(e.getTimestamp()) %></td><td><%= esc(e.getLevel()) %></td><td><%= esc(e.getKey()) %></td><td><%= esc(e.getValue()) %></td></tr>
<% } %>
</table>
<p><a href="<%= esc(b.getName()) %>/events">events (JSON)</a></p>
</body>
</html>
