/*
 * Exposes a JAX-RS resource over a document store reached through a single DocumentHelper. It
 * lists paths as JSON or hands them to an HTML view, streams a subtree as a zip, reads and deletes
 * single documents, and finds documents by query properties. It also takes multipart uploads and
 * can unpack zip archives into individual documents. URL path strings become java.nio Paths before
 * reaching the helper, and upload targets pass through documentPath so that they cannot climb
 * above the root. MIME types for uploads are guessed from file names by mimeTypeHeuristics and can
 * be marked as UTF-8.
 */
package net.veltano.neo.geppaequo.fileupload;

import com.google.common.base.Joiner;
import com.google.common.base.Strings;
import com.google.common.collect.Ordering;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.StreamingOutput;
import javax.ws.rs.core.UriInfo;

import net.veltano.neo.geppaequo.document.DocumentHelper;
import net.veltano.neo.geppaequo.document.impl.DocumentHelperFactory;
import net.veltano.neo.serioulizer.Serioulizer;

import org.glassfish.jersey.media.multipart.FormDataContentDisposition;
import org.glassfish.jersey.media.multipart.FormDataParam;
import org.glassfish.jersey.server.mvc.Viewable;

@Path("/")
public class Resource
{
    /**
     * One helper per resource instance, obtained from the factory's shared constant; every
     * endpoint goes through it.
     */
    private final DocumentHelper documentHelper = DocumentHelperFactory.DOCUMENTHELPERFACTORY.getDocumentHelper();

    @GET
    @Path("/html/{path : .*}")
    @Produces(MediaType.TEXT_HTML)
    public Viewable listDocumentsAsHTML(
            final @DefaultValue("") @PathParam("path") String path,
            @Context final HttpServletRequest request
            ) throws Exception
    {
        // No listing happens here: the raw path string is only the model handed to the template.
        return new Viewable("/wizardry/fileupload", path);
    }

    @GET
    @Path("/json/{path : .*}")
    @Produces(MediaType.APPLICATION_JSON)
    public List<String> listDocumentsAsJSON(
            final @DefaultValue("") @PathParam("path") String path,
            final @DefaultValue("false") @QueryParam("sort") Boolean sort
            ) throws IOException
    {
        // An empty segment, as in GET /json/, maps to the root "/"; any other string is used as
        // given.
        List<String> list = documentHelper.getDocumentPaths(path.length() == 0 ? Paths.get("/") : Paths.get(path));
        if ( sort ) {
            // sortedCopy builds a new list in natural String order, so ["b","a"] becomes
            // ["a","b"], and the helper's list is left untouched.
            list = Ordering.natural().sortedCopy(list);
        }
        return list;
    }

    @GET
    @Path("/zip/{path : .*}")
    @Produces("application/zip")
    public Response getDocumentsAsZip(
            final @DefaultValue("") @PathParam("path") String pathAsString,
            final @Context UriInfo uriInfo
            ) throws IOException
    {
        // The archive is built only when the container writes the response body, after this method
        // has returned. Any failure at that point, including an IOException, is wrapped in a
        // WebApplicationException.
        StreamingOutput streamingOutput = new StreamingOutput() {
            @Override
            public void write(OutputStream output) throws IOException, WebApplicationException {
                try {

                    List<java.nio.file.Path> list = documentHelper.list(pathAsString.length() == 0 ? Paths.get("/") : Paths.get(pathAsString));
                    
                    // Closing the zip stream at the end of the block writes the archive's central
                    // directory and also closes the response output stream.
                    try(ZipOutputStream zipOutputStream = new ZipOutputStream(new BufferedOutputStream(output))) {
                        zipOutputStream.setLevel(Deflater.BEST_COMPRESSION);
                        for ( java.nio.file.Path path : list ) {
                            // Each entry is named by its path relative to the document root, and
                            // that same relative path is used to fetch its content.
                            java.nio.file.Path relativized = documentHelper.relativize(path);
                            ZipEntry entry = new ZipEntry(relativized.toString());
                            zipOutputStream.putNextEntry(entry);
                            try (Serioulizer.Stream stream = documentHelper.getStream(relativized)) {
                                // A null stream still leaves an empty entry, because putNextEntry
                                // has already run.
                                if (stream != null) {
                                    pipe(stream.getInputStream(), zipOutputStream);
                                }
                            }
                            zipOutputStream.closeEntry();
                        }
                    }
                    

                } catch (Exception e) {
                    throw new WebApplicationException(e);
                }
            }
        };
        // For host example.org and path "a/b", the slashes become spaces, the result is trimmed,
        // and the spaces become "_", giving example.org-stnemucod-a_b.zip. An empty path turns
        // into null through emptyToNull, and skipNulls drops it, giving example.org-stnemucod.zip.
        String filenameWithoutExtension = Joiner.on('-').skipNulls().join(uriInfo.getBaseUri().getHost(), "stnemucod"
                , Strings.emptyToNull(
                        pathAsString.replace('/', ' ').replace('\\', ' ').trim().replace(' ', '_')));
        return Response.ok(streamingOutput).type("application/zip").header("Content-Disposition", "attachment; filename=\""+filenameWithoutExtension+".zip\"").build();
    }

    
    @GET
    @Path("/document/{path : .+}")
    public Response readDocument(
            final @DefaultValue("") @PathParam("path") String pathAsString
            ) throws IOException
    {
        final Serioulizer.Stream stream = documentHelper.getStream(Paths.get(pathAsString));

        if (stream == null) {
            return Response.status(Response.Status.NOT_FOUND).build();
        }

        // The input stream becomes the response entity. Content-Length comes from the length the
        // stream reports.
        return Response.ok(stream.getInputStream(), stream.getMimeType())
                .header("Content-Length", stream.getLength())
                .build();
    }

    @GET
    @Path("/find")
    @Produces(MediaType.APPLICATION_JSON)
    public List<String> listDocuments(
            final @DefaultValue("false") @QueryParam("sort") Boolean sort,
            final @Context UriInfo uriInfo
            ) throws IOException
    {
        MultivaluedMap<String, String> queryParams = uriInfo.getQueryParameters();
        
        // Stays null when there is no query map, and find is then called with null.
        Map<String, List<String>> properties = null;

        if (queryParams!= null) {
            properties = new HashMap<>(queryParams.size());
            for ( Map.Entry<String, List<String>> e : queryParams.entrySet() ) {
                // "sort" only controls ordering, so it is left out of the filter. Every other
                // parameter keeps all of its values, so ?type=pdf&type=txt&sort=true gives
                // {type=[pdf, txt]}.
                if ( "sort".equals(e.getKey())) {
                    continue;
                }
                properties.put(e.getKey(), e.getValue());
            }
        }
        
        List<String> list = documentHelper.find(properties);
        
        if ( sort ) {
            list = Ordering.natural().sortedCopy(list);
        }
        return list;
    }

    @POST
    @Path("/upload/{path : .*}")
    @Consumes(MediaType.MULTIPART_FORM_DATA)
    public Response writeDocument(
            final @DefaultValue("/") @PathParam("path") String pathAsString,
            final @FormDataParam("file") FormDataContentDisposition fileDetail,
            final @FormDataParam("file") InputStream inputStream,
            final @DefaultValue("false") @QueryParam("isUTF8") Boolean isUTF8,
            final @DefaultValue("false") @QueryParam("doUnzip") Boolean doUnzip
            ) throws IOException
    {
        // Requests without a "file" part or without a filename are rejected with
        // IllegalArgumentException before anything is written.
        if(null == fileDetail) {
            throw new IllegalArgumentException("@FormDataParam(\"file\") FormDataContentDisposition fileDetail is null");
        }
        if(null == inputStream) {
            throw new IllegalArgumentException("@FormDataParam(\"file\") InputStream inputStream is null");
        }
        String filename = fileDetail.getParameters().get("filename");
        if(null == filename || filename.length() == 0) {
            throw new IllegalArgumentException("fileDetail.getParameters().get(\"filename\") is null or empty");
        }
        
        String mimeType = mimeTypeHeuristics(filename, isUTF8);
        
        // Unpacking needs both the flag and a zip type guessed from the name. startsWith still
        // matches when a UTF-8 charset was appended. Otherwise the archive is stored as one
        // document.
        if (doUnzip && mimeType.startsWith("application/zip")) {
            try(ZipInputStream zipInputStream = new ZipInputStream(inputStream)) {
                // Directory entries are skipped. Each file entry is resolved under the upload path
                // and gets a MIME type guessed from its own name. The shared ZipInputStream is
                // passed in as the entry's content, and getSize returns -1 when the archive does
                // not record the size.
                for ( ZipEntry zipEntry = zipInputStream.getNextEntry() ; zipEntry != null ; zipEntry = zipInputStream.getNextEntry()) {
                    if( zipEntry.isDirectory() ) {
                        continue;
                    }
                    // documentPath throws for an entry such as "../x", which stops the loop at
                    // that entry; entries before it have already been written.
                    documentHelper.write(documentPath(Paths.get(pathAsString).resolve(zipEntry.getName())),
                            Serioulizer.createStream(zipInputStream, mimeTypeHeuristics(zipEntry.getName(), isUTF8), zipEntry.getSize()));
                }
                zipInputStream.closeEntry();
                
            }
            return Response.noContent().build();
        }
        
        // Joins the upload path and the client's filename, so "docs" and "a.txt" give
        // "docs/a.txt", which is then checked by documentPath.
        documentHelper.write(documentPath(Paths.get(pathAsString, filename)),
                Serioulizer.createStream(inputStream, mimeType, fileDetail.getSize()));
        
        return Response.noContent().build();
    }
    
    @DELETE
    @Path("/document/{path : .+}")
    public Response deleteDocuments(
            final @PathParam("path") String path
            ) throws IOException
    {
        // Answers 204 once the helper returns; exceptions from the helper propagate.
        documentHelper.delete(Paths.get(path));
        
        return Response.noContent().build();
    }
    
    /**
     * Copies everything from the input stream to the output stream.
     */
    private static void pipe(final InputStream is, final OutputStream os) throws IOException {
        byte[] buffer = new byte[1024];
        int n;
        // read returns -1 at end of stream. The copy runs in 1 KiB chunks and neither flushes nor
        // closes either stream, leaving that to the caller.
        while ( (n = is.read(buffer)) > -1 ) {
            os.write(buffer, 0, n);
        }  
    }
    
    
    private static java.nio.file.Path documentPath(final java.nio.file.Path path) {
        // Normalizing first turns "a/../../b" into "../b", which is rejected, while "docs/../x"
        // becomes "x" and passes. The path is returned unnormalized.
        if (path.normalize().startsWith("..")) {
            throw new IllegalArgumentException("path [" + path + "] points outside of the document root");
        }
        return path;
    }

    private static String mimeTypeHeuristics(String filename, Boolean isUTF8) {
        MediaType mediaType = MediaType.APPLICATION_OCTET_STREAM_TYPE;
        // The guess is based on the file name's extension. For "notes.txt" it gives text/plain,
        // and when no type is known, application/octet-stream is kept.
        String guessMimeType = URLConnection.guessContentTypeFromName(filename);
        if ( guessMimeType != null )
        {
            mediaType = MediaType.valueOf(guessMimeType);
        }
        // A null flag counts as false. When the flag is true, a charset=UTF-8 parameter is added,
        // so "notes.txt" becomes text/plain with UTF-8.
        if (isUTF8 != null && isUTF8) {
            mediaType = mediaType.withCharset(StandardCharsets.UTF_8.name());
        }
        return mediaType.toString();
    }
}
