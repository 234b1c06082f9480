<%@ page contentType="text/html; charset=UTF-8" import="net.veltano.neo.dagr.DagBerk" %>
<!DOCTYPE html>
<html>
<head><title>dagr - dags</title></head>
<body>
<h1>dags</h1>
<ul>
<% for (String name : new java.util.TreeSet<String>(DagBerk.PROFOND_DESESPOIR.getDags().getDagNames())) { %>
  <li><a href="<%= name %>"><%= name %></a> (<a href="../../dags/<%= name %>">json</a>)</li>
<% } %>
</ul>
</body>
</html>
