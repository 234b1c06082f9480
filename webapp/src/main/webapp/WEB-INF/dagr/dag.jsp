<%@ page contentType="text/html; charset=UTF-8" import="net.veltano.neo.dagr.jaxrs.ResourceDags, net.veltano.neo.dagr.jaxrs.DagInfo" %>
<% ResourceDags.Model model = (ResourceDags.Model) request.getAttribute("it"); %>
<!DOCTYPE html>
<html>
<head><title>dagr - dag</title></head>
<body>
<% if (model.getWarning() != null) { %><p class="warning"><%= model.getWarning() %></p><% } %>
<% for (DagInfo info : model.getInfos()) { %>
<h1><%= info.getName() %><%= info.getSubDagId() == null ? "" : " / " + info.getSubDagId() %></h1>
<p><%= info.getLabel() == null ? "" : info.getLabel() %> - source <%= info.getSource() %> - cleaner <%= info.getCleaner() %> - runs <%= info.getBuses() %></p>
<h2>nodes</h2>
<ul><% for (String node : info.getNodes()) { %><li><%= node %></li><% } %></ul>
<h2>subs</h2>
<ul><% for (String sub : info.getSubs()) { %><li><%= sub %></li><% } %></ul>
<% } %>
</body>
</html>
