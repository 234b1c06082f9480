<%@ page contentType="text/html; charset=UTF-8" import="java.util.*,net.veltano.neo.buildhub.LAffreuxSingleton,net.veltano.neo.buildhub.core.model.Build" %>
<%!
    static String esc(Object o) {
        return o == null ? "" : o.toString().replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
%>
<!DOCTYPE html>
<html>
<head><title>buildhub</title></head>
<body>
<h1>Builds</h1>
<table>
  <tr><th>build</th><th>begin</th><th>end</th><th>status</th></tr>
<% List<Build> builds = LAffreuxSingleton.getInstance().getBuilds();
   Collections.sort(builds);
   for (Build b : builds) { %>
  <tr><td><a href="builds/<%= esc(b.getName()) %>"><%= esc(b.getName()) %></a></td><td><%= esc(b.getBegin()) %></td><td><%= esc(b.getEnd()) %></td><td><%= esc(b.getStatus()) %></td></tr>
<% } %>
</table>
<p><a href="builds/live">live</a></p>
</body>
</html>
