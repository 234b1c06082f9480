<%@ page contentType="text/html; charset=UTF-8" import="java.util.*,net.veltano.neo.geppaequo.servlet.ModulesListener" %>
<%!
    static String esc(Object o) {
        return o == null ? "" : o.toString().replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
%>
<!DOCTYPE html>
<html>
<head><title>neo</title></head>
<body>
<h1>neo</h1>

<h2>Modules</h2>
<ul>
<% for (Object o : (Collection<?>) application.getAttribute(ModulesListener.MODULES_ATTRIBUTE)) {
       ModulesListener.Module m = (ModulesListener.Module) o; %>
  <li><%= esc(m.getName()) %>
    <ul><% for (ModulesListener.NameAndExtension s : m.getSubs()) { %><li><a href="modules/<%= esc(m.getName()) %>/<%= esc(s.getName() + s.getExtension()) %>"><%= esc(s.getName()) %></a></li><% } %></ul>
  </li>
<% } %>
</ul>

<h2>Wizardry</h2>
<ul>
<% for (Object o : (Collection<?>) application.getAttribute(ModulesListener.WIZARDRY_ATTRIBUTE)) {
       ModulesListener.NameAndExtension w = (ModulesListener.NameAndExtension) o; %>
  <li><a href="wizardry/<%= esc(w.getName() + w.getExtension()) %>"><%= esc(w.getName()) %></a></li>
<% } %>
</ul>

<h2>Lifebuoy</h2>
<ul>
<% for (Object o : (Collection<?>) application.getAttribute(ModulesListener.LIFEBUOY_ATTRIBUTE)) {
       ModulesListener.NameAndExtension l = (ModulesListener.NameAndExtension) o; %>
  <li><a href="lifebuoy/<%= esc(l.getName() + l.getExtension()) %>"><%= esc(l.getTitle()) %></a></li>
<% } %>
</ul>

<h2>Swaggers</h2>
<ul>
<% for (Object o : (Collection<?>) application.getAttribute(ModulesListener.SWAGGERS_ATTRIBUTE)) { %>
  <li><%= esc(((ModulesListener.NameAndExtension) o).getName()) %></li>
<% } %>
</ul>

<h2>Libraries</h2>
<table>
<tr><th>file</th><th>group</th><th>artifact</th><th>version</th><th>date</th></tr>
<% for (Object o : (Collection<?>) application.getAttribute(ModulesListener.LIBS_ATTRIBUTE)) {
       ModulesListener.GAV g = (ModulesListener.GAV) o; %>
<tr class="lib"><td><%= esc(g.getFilename()) %></td><td><%= esc(g.getGroupId()) %></td><td><%= esc(g.getArtifactId()) %></td><td><%= esc(g.getVersion()) %></td><td><%= esc(g.getDateTime()) %></td></tr>
<% } %>
</table>
</body>
</html>
