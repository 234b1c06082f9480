/*
 * Exposes a JAX-RS API under stnemucod/v1 for listing, zipping, reading, viewing, searching,
 * uploading and deleting documents, all delegated to one DocumentHelper that a factory supplies
 * when the resource is created. Most path strings from the URL become java.nio paths through
 * documentPath, which rejects any ".." element with 400 before the helper sees them. Reads return
 * the helper's Stream, which carries the input, MIME type and length. Writes wrap request bodies
 * with createStream, taking the MIME type from the part's declared type, the servlet context's
 * file-name mapping and an optional UTF-8 charset. An uploaded zip can be expanded entry by entry
 * into the target folder.
 */
package net.veltano.neo.geppaequo.jaxrs;

import static net.veltano.neo.serioulizer.Serioulizer.createStream;

import com.google.common.base.Joiner;
import com.google.common.base.Strings;
import com.google.common.collect.Ordering;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status;
import javax.ws.rs.core.StreamingOutput;
import javax.ws.rs.core.UriInfo;

import net.veltano.neo.geppaequo.document.DocumentHelper;
import net.veltano.neo.geppaequo.document.impl.DocumentHelperFactory;
import net.veltano.neo.serioulizer.Serioulizer.Stream;

import org.apache.commons.io.input.CloseShieldInputStream;

import org.glassfish.jersey.media.multipart.FormDataBodyPart;
import org.glassfish.jersey.media.multipart.FormDataContentDisposition;
import org.glassfish.jersey.media.multipart.FormDataParam;
import org.glassfish.jersey.server.mvc.Viewable;

@Path("/stnemucod/v1")
public class StnemucodResource {

    /**
     * Injected by JAX-RS and used only to map file names to MIME types, in writeDocument and
     * guessMimeType.
     */
    @Context
    ServletContext context;

    /**
     * One helper per resource instance, fetched when the instance is created; every endpoint below
     * goes through it.
     */
    private final DocumentHelper documentHelper = DocumentHelperFactory.DOCUMENTHELPERFACTORY.getDocumentHelper();

    @GET
    @Path("/html/{path : .*}")
    @Produces(MediaType.TEXT_HTML)
    public Viewable listDocumentsAsHTML(@DefaultValue("") @PathParam("path") String path, @Context HttpServletRequest request) throws Exception
    {
        // The path is neither read nor checked here; it goes unchanged to the fileupload view as
        // its model.
        return new Viewable("/wizardry/fileupload", path);
    }

    @GET
    @Path("/json/{path : .*}")
    @Produces(MediaType.APPLICATION_JSON)
    public List<String> listDocumentsAsJSON(@DefaultValue("") @PathParam("path") String path, @DefaultValue("false") @QueryParam("sort") Boolean sort) throws IOException
    {
        // An empty path lists from the root "/" instead of going through documentPath, so /json/
        // lists "/" while /json/a/b lists "a/b".
        List<String> list = documentHelper.getDocumentPaths(path.length() == 0 ? Paths.get("/") : documentPath(path));
        // sortedCopy leaves the helper's list untouched; sort=true gives case-sensitive String
        // order, so "B" comes before "a".
        return sort ? Ordering.natural().sortedCopy(list) : list;
    }

    @GET
    @Path("/zip/{path : .*}")
    @Produces("application/zip")
    public Response getDocumentsAsZip(@DefaultValue("") @PathParam("path") final String pathAsString, @Context UriInfo uriInfo) throws IOException
    {
        // Resolved before the StreamingOutput is built, so a ".." in the path fails the request
        // with 400 at once rather than while the body is being written.
        final java.nio.file.Path path = pathAsString.length() == 0 ? Paths.get("/") : documentPath(pathAsString);
        final StreamingOutput streamingOutput = new StreamingOutput()
        {
            @Override
            public void write(OutputStream output) throws IOException, WebApplicationException {
                try {
                  // The listing runs only when the container writes the body, not when
                  // getDocumentsAsZip returns. Any failure from here on is wrapped in a
                  // WebApplicationException.
                  List<java.nio.file.Path> list = documentHelper.list(path);
                  try
                  (
                          ZipOutputStream zipOutputStream = new ZipOutputStream(new BufferedOutputStream(output));
                  )
                  {
                      zipOutputStream.setLevel(Deflater.BEST_COMPRESSION);
                      for ( java.nio.file.Path p : list )
                      {
                          // The same relative path names the entry and then reads its content, so
                          // the zip mirrors the paths the helper reports.
                          java.nio.file.Path relativized = documentHelper.relativize(p);
                          zipOutputStream.putNextEntry(new ZipEntry(relativized.toString()));
                          // A null stream still leaves an empty entry, because the entry is opened
                          // above and closed below either way; try-with-resources skips closing a
                          // null resource.
                          try (Stream stream = documentHelper.getStream(relativized)) {
                            if (stream != null) {
                              pipe(stream.getInputStream(), zipOutputStream);
                            }
                          }
                            // When the try block ends, closing the ZipOutputStream writes the
                            // zip's central directory and flushes the buffered stream.
                            zipOutputStream.closeEntry();
                      }
                  }
              } catch (Exception e) {
                throw new WebApplicationException(e);
            }
            }
        };

        // The download name joins the host, "stnemucod" and the path, with slashes and backslashes
        // turned to spaces, trimmed, then turned to underscores; an empty path becomes null and is
        // skipped. Example: host localhost and path "/docs/a b/" give " docs a b ", then "docs a
        // b", then "localhost-stnemucod-docs_a_b".
        String filenameWithoutExtension = Joiner.on('-').skipNulls().join(
                uriInfo.getBaseUri().getHost() ,
                "stnemucod" ,
                Strings.emptyToNull( pathAsString.replace('/', ' ').replace('\\', ' ').trim() .replace(' ', '_') )
        );

        return Response.ok(streamingOutput).type("application/zip")
                                           .header("Content-Disposition", "attachment; filename=\"" + filenameWithoutExtension + ".zip" + "\"" )
                                           .build();
    }

    @GET
    @Path("/document/{path : .+}")
    public Response readDocument(@DefaultValue("") @PathParam("path") final String pathAsString) throws IOException {
        Stream stream = null;
        try {
            stream = documentHelper.getStream(documentPath(pathAsString));
        }
        catch(IOException ioe) {
            stream = null;
        }
        if ( stream == null) {
            // A missing header.html or footer.html answers 200 with an empty body; any other
            // missing document gives 404.
            if ( pathAsString.endsWith("header.html") || pathAsString.endsWith("footer.html") ) {
                return Response.ok( new ByteArrayInputStream(new byte[0]) , "text/plain; charset=UTF-8" )
                        .header("Content-Length", 0).build();
            }
            else {
                return Response.status(Status.NOT_FOUND).build();
            }
        }
        else {
            // The MIME type comes from the suffix for names ending in "svg" or "css", with no dot
            // required, and from the stored stream otherwise. The stream's InputStream becomes the
            // response body.
            return Response.ok( stream.getInputStream() , pathAsString.endsWith("svg") ? "image/svg+xml" : pathAsString.endsWith("css") ? "text/css" :  stream.getMimeType())
                           .header("Content-Length", stream.getLength()).build();
        }
    }

    /**
     * Model for the ace view: the raw path string, its last path element as the filename, and the
     * stored MIME type, or null when the helper returns no stream. It is a non-static inner class
     * because it uses the enclosing resource's documentHelper.
     */
    public class PathFilenameMimeType {
        private final String path;
        private final String filename;
        private final String mimeType;
        public PathFilenameMimeType(String pathAsString) throws IOException {
            java.nio.file.Path pathAsPath = documentPath(pathAsString);
            path = pathAsString;
            filename = pathAsPath.getFileName().toString();
            // The stream is opened only to read its MIME type and is closed at once by
            // try-with-resources.
            try (Stream stream = documentHelper.getStream(pathAsPath)) {
                mimeType = stream != null ? stream.getMimeType() : null;
            }
        }
        public String getPath() {
            return path;
        }
        public String getFilename() {
            return filename;
        }
        public String getMimeType() {
            return mimeType;
        }
    }

    @GET
    @Path("/document/view/{path : .+}")
    @Produces(MediaType.TEXT_HTML)
    public Viewable viewDocument(@PathParam("path") String path) throws IOException {
        // A ".." in the path makes the constructor throw 400 before the view is built, while a
        // missing document still renders, with a null MIME type.
        return new Viewable("/WEB-INF/stnemucod/ace", new PathFilenameMimeType(path));
    }

    @GET
    @Path("/find")
    @Produces(MediaType.APPLICATION_JSON)
    public List<String> listDocuments(@DefaultValue("false") @QueryParam("sort") Boolean sort, @Context UriInfo uriInfo) throws IOException
    {
        Map<String, List<String>> properties = null;
        // Every query parameter except sort becomes a filter with all its values, e.g.
        // ?type=pdf&type=txt&sort=true gives {type=[pdf, txt]}; properties would stay null only if
        // the query map were null.
        MultivaluedMap<String, String> queryParams = uriInfo.getQueryParameters();
        if ( queryParams != null ) {
            properties = new HashMap<>(queryParams.size());
            for ( Entry<String, List<String>> e : queryParams.entrySet() ) {
                if (  e.getKey().equals("sort")) {
                    continue;
                }
                properties.put(e.getKey(), e.getValue());
            }
        }
        List<String> list = documentHelper.find(properties);
        return sort ? Ordering.natural().sortedCopy(list) : list;
    }

    @PUT
    @Path("/document/{path : .+}")
    @Consumes(MediaType.TEXT_PLAIN)
    public Response updateTextDocument(@DefaultValue("/") @PathParam("path") String pathAsString, InputStream content) throws IOException {
        // The body is stored as UTF-8 text/plain whatever it contains, and -1 is passed as the
        // length because no size is read from the request.
        documentHelper.write(documentPath(pathAsString), createStream(content, MediaType.TEXT_PLAIN +"; charset=UTF-8", -1L) );
        return Response.noContent().build();
    }

    @POST
    @Path("/upload/{path : .*}")
    @Consumes(MediaType.MULTIPART_FORM_DATA)
    public Response writeDocument(
            @DefaultValue("/")    @PathParam("path") String                     pathAsString,
            @FormDataParam("file")                   FormDataContentDisposition fileDetail,
            @FormDataParam("file")                   FormDataBodyPart           body,
            @FormDataParam("file")                   InputStream                inputStream,
            @QueryParam("isUTF8")       @DefaultValue("true")  Boolean          isUTF8,
            @QueryParam("doUnzip")      @DefaultValue("false") Boolean          doUnzip) throws IOException {
            // These three checks throw IllegalArgumentException, which reaches the exception
            // mapper registered by the application rather than producing a fixed status here.
            if ( fileDetail == null ) {
                throw new IllegalArgumentException("@FormDataParam(\"file\") FormDataContentDisposition fileDetail is null");
            }
            if ( inputStream == null ) {
                throw new IllegalArgumentException("@FormDataParam(\"file\") InputStream inputStream is null");
            }
            // The client's filename serves both for the MIME lookup and as the last element of the
            // stored path.
            String filename = fileDetail.getParameters().get("filename");
            if ( filename == null || filename.length() == 0) {
                throw new IllegalArgumentException("fileDetail.getParameters().get(\"filename\") is null or empty");
            }

//         If the curl client does not specified mediaType/charset (-H "Content-Type:"), then the toString result is : 'text/plain'.
//         If the curl client does     specified mediaType/charset (-H "Content-Type:text/plain;charset=UTF-8"), then the toString result is : 'text/plain;charset=UTF-8'.
            MediaType mediaType = body.getMediaType();
            // Only a generic application/octet-stream part is refined from the file name:
            // report.pdf sent as octet-stream takes whatever the servlet context maps .pdf to, and
            // stays octet-stream when there is no mapping.
            if ( mediaType.toString().startsWith(MediaType.APPLICATION_OCTET_STREAM) ) {
                String mimeTypeFromServletContext = context.getMimeType(filename);
                if ( mimeTypeFromServletContext != null ) {
                    mediaType = MediaType.valueOf(mimeTypeFromServletContext);
                }
            }
            // isUTF8 defaults to true, so the charset is added even to binary types unless the
            // client sends isUTF8=false; image/png then carries charset=UTF-8.
            if ( isUTF8 != null && isUTF8 ) {
                mediaType = mediaType.withCharset("UTF-8");
            }
            String mimeType = mediaType.toString();

            // The test runs on the final MIME string, which may carry the charset parameter, hence
            // startsWith rather than equals.
            if ( doUnzip && (mimeType.startsWith("application/zip") || mimeType.startsWith("application/x-zip"))) {
                try
                (
                        ZipInputStream zipInputStream = new ZipInputStream(inputStream);
                )
                {
                    ZipEntry zipEntry = zipInputStream.getNextEntry() ;
                    while( zipEntry != null ) {
                        if (!zipEntry.isDirectory()) {
                            // Each entry is stored under the upload path joined with the entry's
                            // own name, and the joined path goes through documentPath. An entry
                            // such as ../x is therefore refused with 400 partway through, after
                            // earlier entries have been written. CloseShieldInputStream stops the
                            // helper from closing the shared ZipInputStream once it finishes an
                            // entry.
                            documentHelper.write(documentPath(Paths.get(pathAsString).resolve(zipEntry.getName()).toString()), createStream(new CloseShieldInputStream(zipInputStream), guessMimeType(zipEntry.getName(), isUTF8), zipEntry.getSize()) );
                        }
                        // closeEntry skips whatever the helper left unread, so getNextEntry starts
                        // at the next entry. Directory entries write nothing; only file entries
                        // create paths.
                        zipInputStream.closeEntry();
                        zipEntry = zipInputStream.getNextEntry() ;
                    }
                }
                return Response.noContent().build();
            }

            // Without doUnzip, or for a non-zip type, the whole part is stored under the upload
            // folder plus its filename: upload/docs with report.pdf gives docs/report.pdf.
            documentHelper.write(documentPath(pathAsString,filename), createStream(inputStream, mimeType, fileDetail.getSize()) );

            return Response.noContent().build();
    }

    @DELETE
    @Path("/document/{path : .+}")
    public Response deleteDocuments(@PathParam("path") String path) throws IOException {
        // The path goes through documentPath first, so a ".." element is refused with 400 before
        // anything is deleted.
        documentHelper.delete(documentPath(path));
        return Response.noContent().build();
    }

    /**
     * Joins the parts with the platform separator and rejects with 400 any element that is exactly
     * "..": "a/../b" fails, while "a..b" and "a/./b" pass. The path is returned as given, neither
     * normalized nor made absolute.
     */
    private static java.nio.file.Path documentPath(String first, String... more) {
        java.nio.file.Path p = Paths.get(first, more);
        for (java.nio.file.Path element : p) {
            if ("..".equals(element.toString())) {
                throw new WebApplicationException(Status.BAD_REQUEST);
            }
        }
        return p;
    }

    /**
     * Copies in 1 KB chunks until read returns -1; it neither flushes nor closes either stream,
     * leaving that to the callers' try blocks.
     */
    private static void pipe (InputStream is, OutputStream os) throws IOException
    {
        byte[] buffer = new byte[1024];
        int n;
        while ((n = is.read(buffer)) > -1) {
            os.write(buffer, 0, n);
        }
    }

    /**
     * Applies the same octet-stream fallback and UTF-8 rule as writeDocument to a zip entry name:
     * "a/readme.txt" becomes text/plain with charset=UTF-8 if the context maps .txt to text/plain
     * and isUTF8 is true.
     */
    private String guessMimeType(String filename, Boolean isUTF8) {
        MediaType mediaType = MediaType.APPLICATION_OCTET_STREAM_TYPE;
        String guessedMimeType = context.getMimeType(filename);
        if ( guessedMimeType != null ) {
            mediaType = MediaType.valueOf(guessedMimeType);
        }
        if ( isUTF8 != null && isUTF8 ) {
            mediaType = mediaType.withCharset("UTF-8");
        }
        return mediaType.toString();
    }

}
