<%@ page contentType="text/html; charset=UTF-8" %>
<!DOCTYPE html>
<html>
<head><title>buildhub live</title></head>
<body>
<h1>Live</h1>
<ul id="messages"></ul>
<script>
  var url = location.origin.replace(/^http/, "ws") + "<%= request.getContextPath() %>/hub/_live_show_";
  var socket = new WebSocket(url);
  socket.onmessage = function (m) {
    var li = document.createElement("li");
    try { li.textContent = JSON.parse(m.data); } catch (e) { li.textContent = m.data; }
    document.getElementById("messages").appendChild(li);
  };
</script>
</body>
</html>
