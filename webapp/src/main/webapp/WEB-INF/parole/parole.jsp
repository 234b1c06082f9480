<%@ page trimDirectiveWhitespaces="true" contentType="text/html; charset=UTF-8" import="net.veltano.neo.parole.model.Parole" %>
<%!
    static String esc(Object o) {
        return o == null ? "" : o.toString().replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
%>
<% Parole parole = (Parole) request.getAttribute("it"); %>
<!DOCTYPE html>
<html>
<head><title>parole <%= esc(parole.getTrackId()) %></title></head>
<body>
<h1><%= esc(parole.getTitle()) %></h1>
<table>
<tr><th>trackId</th><td class="trackId"><%= esc(parole.getTrackId()) %></td></tr>
<tr><th>userId</th><td class="userId"><%= esc(parole.getUserId()) %></td></tr>
<tr><th>days</th><td class="days"><%= esc(parole.getDays()) %></td></tr>
<tr><th>paragraph</th><td class="paragraph"><%= esc(parole.getParagraph()) %></td></tr>
</table>
</body>
</html>
