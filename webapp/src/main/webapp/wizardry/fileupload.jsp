<%@ page contentType="text/html; charset=UTF-8" import="java.nio.file.*,java.util.*,net.veltano.neo.geppaequo.document.DocumentHelper,net.veltano.neo.geppaequo.document.impl.DocumentHelperFactory" %>
<%!
    static String esc(Object o) {
        return o == null ? "" : o.toString().replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
%>
<%
    // the model is the folder path given to api/stnemucod/v1/html/{path}
    String folder = request.getAttribute("it") == null ? "" : request.getAttribute("it").toString();
    String api = request.getContextPath() + "/api/stnemucod/v1/";
    DocumentHelper documents = DocumentHelperFactory.DOCUMENTHELPERFACTORY.getDocumentHelper();
    List<Path> paths;
    try {
        paths = documents.list(Paths.get(folder.isEmpty() ? "/" : folder));
    } catch (java.io.IOException notFound) {
        paths = Collections.emptyList();
    }
%>
<!DOCTYPE html>
<html>
<head><title>documents /<%= esc(folder) %></title></head>
<body>
<h1>documents /<%= esc(folder) %></h1>
<p><a href="<%= esc(api + "json/" + folder) %>">json</a> <a href="<%= esc(api + "zip/" + folder) %>">zip</a></p>
<ul>
<% for (Path p : paths) { String doc = documents.relativize(p).toString(); %>
  <li class="document"><a href="<%= esc(api + "document/" + doc) %>"><%= esc(doc) %></a> <a href="<%= esc(api + "document/view/" + doc) %>">edit</a></li>
<% } %>
</ul>
<form method="post" enctype="multipart/form-data" action="<%= esc(api + "upload/" + folder) %>">
  upload into /<%= esc(folder) %>: <input type="file" name="file"> <input type="submit" value="upload">
</form>
<form method="post" enctype="multipart/form-data" action="<%= esc(api + "upload/" + folder + "?doUnzip=true") %>">
  upload a zip and unzip it: <input type="file" name="file"> <input type="submit" value="upload and unzip">
</form>
</body>
</html>
