<%@ page contentType="text/html; charset=UTF-8" import="java.nio.file.Paths,net.veltano.neo.serioulizer.Serioulizer,net.veltano.neo.geppaequo.document.impl.DocumentHelperFactory,net.veltano.neo.geppaequo.jaxrs.StnemucodResource" %>
<%!
    static String esc(Object o) {
        return o == null ? "" : o.toString().replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
%>
<%
    // the model names the document: its path, file name and mime type
    StnemucodResource.PathFilenameMimeType doc = (StnemucodResource.PathFilenameMimeType) request.getAttribute("it");
    String url = request.getContextPath() + "/api/stnemucod/v1/document/" + doc.getPath();
    String text = "";
    try (Serioulizer.Stream stream = DocumentHelperFactory.DOCUMENTHELPERFACTORY.getDocumentHelper().getStream(Paths.get(doc.getPath()))) {
        if (stream != null) {
            text = Serioulizer.read(stream.getInputStream());
        }
    } catch (java.io.IOException notFound) {
        // a new document starts empty
    }
%>
<!DOCTYPE html>
<html>
<head><title><%= esc(doc.getFilename()) %></title></head>
<body>
<h1><%= esc(doc.getPath()) %></h1>
<p>mime type: <span id="mimeType"><%= esc(doc.getMimeType()) %></span></p>
<textarea id="editor" rows="30" cols="120"><%= esc(text) %></textarea>
<p><button onclick="save()">save</button> <span id="status"></span></p>
<script>
function save() {
    fetch("<%= esc(url) %>", { method: "PUT", headers: { "Content-Type": "text/plain; charset=UTF-8" }, body: document.getElementById("editor").value })
        .then(function (r) { document.getElementById("status").textContent = r.ok ? "saved" : "error " + r.status; });
}
</script>
</body>
</html>
