/*
 * Serves reads, writes and deletes of UTF-8 text documents at /utf8ecm, each addressed by an
 * absolute "path" query parameter. Every handler first validates that parameter through
 * getPathFromRequestParameters and answers 400 with the exception message if it fails. It then
 * calls the ECMHelper shared through ECMListener. GET returns the document as UTF-8 plain text, or
 * 404 when the helper returns null. POST also checks the body's type, charset and length, and both
 * POST and DELETE answer 204 with no body.
 */
package net.veltano.neo.geppaequo.cmis;

import java.io.IOException;
import java.io.StringWriter;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;

import javax.servlet.ServletException;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet("/utf8ecm")
public class ECMServlet extends HttpServlet {
    private static final long serialVersionUID = -142349515985981399L;

    public ECMServlet() {
        super();
    }

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response)
        throws ServletException, IOException
    {
        Path path;
        try {
            path = getPathFromRequestParameters(request);
        } catch (ECMRequestException e) {
            response.sendError(HttpServletResponse.SC_BAD_REQUEST, e.getMessage());
            return;
        }

        String content = null;
        ECMHelper ecmHelper = ECMListener.getEcmHelper(); // shared: ECMListener closes it at context destroy //TODO factor out in a service layer ?
        content = ecmHelper.readUTF8Document(path);
        // A null result from the helper is taken to mean no document exists at the path, so only
        // the status is set and no body is written.
        if (content == null) {
            response.setStatus(HttpServletResponse.SC_NOT_FOUND);
            
        } else {
            // TODO check request for expected content type (Accept header ?)
            
            response.setContentType("text/plain; charset=UTF-8");
            response.getWriter().print(content);
            response.setStatus(HttpServletResponse.SC_OK);
        
        }
    }

    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response)
        throws ServletException, IOException
    {
        Path path;
        try {
            path = getPathFromRequestParameters(request);

            String requestContentType = request.getContentType();
            // Charset.forName throws IllegalArgumentException when the request declares no
            // encoding or an unknown one, which is why the catch below also handles that type.
            Charset requestCharacterEncoding = Charset.forName(request.getCharacterEncoding());
            if ( 
                !requestContentType.startsWith("text/plain") 
                        || 
                !requestCharacterEncoding.equals(StandardCharsets.UTF_8)
            ) {
                throw new ECMRequestException("'Content-Type' request header must be 'text/plain; charset=UTF-8'.");
            }
            // getContentLength returns -1 when the length is not known, so chunked bodies are
            // refused. The limit is 1048576 bytes: a body of 1048576 bytes passes, one of 1048577
            // is rejected.
            if (
                request.getContentLength() == -1 
                        || 
                1048576 < request.getContentLength()
            ) {
                throw new ECMRequestException("'Content-Length' request header must be set and be lower than 1MB.");
            }
            
            
        } catch (ECMRequestException | IllegalArgumentException e) {
            response.sendError(HttpServletResponse.SC_BAD_REQUEST, e.getMessage());
            return;
        }
        
        String content = null;
        
        try (
                StringWriter writer = new StringWriter();
        ) {
        
            // readLine strips line terminators, and each line is given back a single "\n". For
            // example, "a\r\nb" is stored as "a\nb\n", so CRLF becomes LF and a final newline is
            // always present.
            for ( String line = null; ( line = request.getReader().readLine() ) != null ; )
            {
                writer.append(line);
                writer.append("\n");
            }
            content = writer.toString();
        }

        ECMHelper ecmHelper = ECMListener.getEcmHelper(); // shared: ECMListener closes it at context destroy //TODO factor out in a service layer ?
        ecmHelper.createOrUpdateUTF8Document(path, content);
        
        response.setStatus(HttpServletResponse.SC_NO_CONTENT);
    }

    @Override
    protected void doDelete(HttpServletRequest request, HttpServletResponse response)
        throws ServletException, IOException
    {
        Path path;
        try {
            path = getPathFromRequestParameters(request);
        } catch (ECMRequestException e) {
            response.sendError(HttpServletResponse.SC_BAD_REQUEST, e.getMessage());
            return;
        }

        ECMHelper ecmHelper = ECMListener.getEcmHelper(); // shared: ECMListener closes it at context destroy //TODO factor out in a service layer ?
        ecmHelper.deleteDocuments(path);
        
        response.setStatus(HttpServletResponse.SC_NO_CONTENT);
    }

    private Path getPathFromRequestParameters(HttpServletRequest request) throws ECMRequestException {
        String pathAsString = request.getParameter("path");

        if (pathAsString == null || pathAsString.length() == 0) {
            throw new ECMRequestException("'path' query parameter null or empty.");
        }

        // Only the first character is checked, so "/a/../b" passes here.
        if (pathAsString.charAt(0) != '/') {
            throw new ECMRequestException("'path' query parameter must be absolute (i.e. starting with '/').");
        } 
    
        // After the checks above, a length of 1 can only be "/", so "/x" is the shortest accepted
        // path.
        if (pathAsString.length() == 1) {
         throw new ECMRequestException("'path' query parameter cannot be only root path (i.e. '/'), some kind of name must be given.");
        }
        
        return Paths.get(pathAsString);
    }

    /**
     * A checked exception whose message is what the handlers send back to the client in the 400
     * response.
     */
    private class ECMRequestException extends Exception {
        private static final long serialVersionUID = -7692349264312526670L;

        ECMRequestException(String message) {
            super(message);
        }
    }
}
