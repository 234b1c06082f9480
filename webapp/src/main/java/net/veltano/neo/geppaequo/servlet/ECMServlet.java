/*
 * Maps a deprecated servlet to /utf8ecm with no handlers of its own, so inherited HttpServlet
 * defaults answer requests.
 */
package net.veltano.neo.geppaequo.servlet;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;

@WebServlet({ 
    "/utf8ecm" 
})
@Deprecated
public class ECMServlet extends HttpServlet {
    private static final long serialVersionUID = -142349515985981399L;
}
