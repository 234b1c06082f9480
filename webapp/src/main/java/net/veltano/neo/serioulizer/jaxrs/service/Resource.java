/*
 * Maps a REST API over a Serioulizer document store, with endpoints that list, zip, read, write,
 * upload (optionally unzipping) and delete documents addressed by a path taken from the URL. Every
 * incoming path, except the empty root of list and zip, goes through checkedPath before the store
 * sees it. The one instance serving all requests shares the injected Serioulizer and the
 * ServletContext. The ServletContext supplies MIME types guessed from file names for uploads.
 */
package net.veltano.neo.serioulizer.jaxrs.service;

import com.google.common.base.Joiner;
import com.google.common.base.Strings;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.inject.Inject;
import javax.inject.Singleton;
import javax.servlet.ServletContext;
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
import javax.ws.rs.core.Response;
import javax.ws.rs.core.StreamingOutput;
import javax.ws.rs.core.UriInfo;

import net.veltano.neo.serioulizer.Serioulizer;

import org.apache.commons.io.input.CloseShieldInputStream;

import org.glassfish.jersey.media.multipart.FormDataBodyPart;
import org.glassfish.jersey.media.multipart.FormDataContentDisposition;
import org.glassfish.jersey.media.multipart.FormDataParam;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
@Path("v1")
public class Resource 
{
	private final static Logger log = LoggerFactory.getLogger(Resource.class);
	
	@Inject
	private Serioulizer serioulizer;
	
	@Context
	private ServletContext context;

	@GET
	@Path("_ping_")
	@Produces(MediaType.TEXT_PLAIN)
	public Response ping() {
		return Response.ok().entity("api/serioulizer/v1 is here").build();
	}

	
	@SuppressWarnings("unused")
	@Produces  (MediaType.APPLICATION_JSON)
	@GET
	@Path(value="/list/{path : .*}")
	public List<String> _GET_list__path( 
			@DefaultValue("")   @PathParam ("path") String pathAsString
			,
			@DefaultValue("false") @QueryParam("sort") Boolean doSort
	) throws IOException
	{
		// An empty path lists from "/", and any other path is checked first. A null list from the
		// store comes back as an empty list via paths2strings.
		List<String> rv = paths2strings( serioulizer.list( pathAsString.length() == 0 ? Paths.get("/") : checkedPath( Paths.get(pathAsString) ) ) );
		if( doSort ) {
			// Natural string order is lexicographic, e.g. "a/10" sorts before "a/9"; without
			// sort=true the store's order is kept.
			Collections.sort(rv, Comparator.naturalOrder());
		}
		return rv;
	}
	
	
	
	
	@SuppressWarnings("unused")
	@Produces("application/zip")
	@GET
	@Path(value="/zip/{path : .*}")
	public Response _GET_zip__path( 
			@DefaultValue(""    ) @PathParam ("path") String pathAsString
			, 
			@Context UriInfo uriInfo
			) 
					throws IOException
	{
		
	    // The body is produced lazily: this callback runs when Jersey writes the response, after
	    // the method has returned, so listing and reading failures happen while the response is
	    // being written.
	    StreamingOutput fileStream =  new StreamingOutput() 
	    {
	        @Override
	        public void write(OutputStream output) throws IOException, WebApplicationException 
	        {
	            try 
	            {
	            	final List<java.nio.file.Path> paths = serioulizer.list( pathAsString.length() == 0 ? Paths.get("/") : checkedPath( Paths.get(pathAsString) ) );
	                // Closing the ZipOutputStream writes the zip's central directory and also
	                // closes the response output stream.
	                try (ZipOutputStream zipStream = new ZipOutputStream( new BufferedOutputStream(output) )) {
	                	zipStream.setLevel(Deflater.BEST_COMPRESSION);
	                	for( final java.nio.file.Path path : paths ) {
		    		    	zipStream.putNextEntry( new ZipEntry( path.toString() ) );
			    		    try( final Serioulizer.Stream sStream = serioulizer.getStream( path ) ) {
			    		    	// A document whose stream is null still gets an empty entry,
			    		    	// because the entry is opened before this check and closed after
			    		    	// it.
			    		    	if( sStream != null ) {
			    		    		pipe( sStream.getInputStream(), zipStream );
			    		    	}
			    		    }
			    		    zipStream.closeEntry();
	                	}
	                }
	            } 
	            catch (Exception e) 
	            {
	            	throw new WebApplicationException(e);
	            }
	        }
	    };	
	    
	    
		{  
            // Example: host example.org and path "a/b c" give "example.org-stnemucod-a_b_c". An
            // empty path becomes null through emptyToNull and skipNulls drops it, giving
            // "example.org-stnemucod".
            String filename = Joiner.on('-').skipNulls().join(
            		uriInfo.getBaseUri().getHost(),
            		"stnemucod",
            		Strings.emptyToNull( pathAsString.replace('/',' ').replace('\\',' ').trim().replace(' ','_')) );
            
            return Response.ok(fileStream, "application/zip")
            		.header("Content-Disposition", "attachment; filename=\"" +  filename + ".zip\"")
                    .build();
		}
	}
	
	
	

	@Path(value="/document/{path : .+}")
	@GET
	public Response _GET_document__path( 
			@DefaultValue(""   ) @PathParam ("path") String pathAsString 
	) throws IOException
	{
		Serioulizer.Stream stream = null;
		try {
			// Only an IOException from the store becomes 404 here; a path rejected by checkedPath
			// throws IllegalArgumentException, which this catch does not handle.
			stream = serioulizer.getStream( checkedPath( Paths.get(pathAsString) ) );
		} catch( IOException ioe) {
			return Response.status( Response.Status.NOT_FOUND ).build();
		}
		if ( stream == null ) {
			return Response.status( Response.Status.NOT_FOUND ).build();
		}
		// The type goes by name suffix first: names ending in svg or css get fixed types, and all
		// others get the store's MIME type. Content-Length comes from the stored length.
		return Response.ok( 
				stream.getInputStream(),
				pathAsString.endsWith("svg") ? "image/svg+xml" : ( pathAsString.endsWith("css") ? "text/css" : stream.getMimeType() )
			)
			.header("Content-Length", stream.getLength() )
			.build();
	}
	

	@Consumes(MediaType.TEXT_PLAIN)
	@PUT
	@Path(value="/document/{path : .+}")
	public Response _PUT_document__path( 
			@DefaultValue("/"  ) @PathParam ("path") String pathAsString 
			, 
			InputStream content
	) throws IOException
	{
		// The body is stored as UTF-8 plain text with -1L passed as its length, since the request
		// body's size is not read here.
		serioulizer.write(  checkedPath( Paths.get(pathAsString) ), Serioulizer.createStream(content, MediaType.TEXT_PLAIN+"; charset=UTF-8", -1L) );
		return Response.noContent().build();
	}

	
	
	@SuppressWarnings("unused")
	@Consumes (MediaType.MULTIPART_FORM_DATA)
	@Path(value="/upload/{path : .*}")
	@POST
	public Response _POST_document__path( 
			@DefaultValue("/"  ) @PathParam ("path"    ) String  pathAsString 
			, 
			@FormDataParam       ("file"     ) FormDataContentDisposition fileDetail
			, 
			@FormDataParam       ("file"     ) FormDataBodyPart           body
			, 
			@FormDataParam       ("file"     ) InputStream                inputStream
			,
            @DefaultValue("true") @QueryParam("isUTF8") Boolean isUTF8
			,
            @DefaultValue("false") @QueryParam("doUnzip") Boolean doUnzip
	) throws IOException
	{
		// The disposition and the stream of the "file" part are both required; if either is
		// missing, the request fails before anything is written.
		if( fileDetail == null ) {
			throw new IllegalArgumentException("@FormDataParam(\"file\") FormDataContentDisposition fileDetail is null");
		}
		else if( inputStream == null ) {
			throw new IllegalArgumentException("@FormDataParam(\"file\") InputStream inputStream is null");
		}
	
		String fileName = fileDetail.getParameters().get("filename");
		if(fileName == null || fileName.length() == 0 ) {
			throw new IllegalArgumentException("fileDetail.getParameters().get(\"filename\") is null or empty");
		}
		
		MediaType mediaType = body.getMediaType();			

		// A generic octet-stream part is retyped from the file name through the servlet
		// container's MIME mapping. If the container knows no type for the name, octet-stream
		// stays.
		if( mediaType.toString().startsWith( MediaType.APPLICATION_OCTET_STREAM ) ) 
		{
			final String contentType = context.getMimeType(fileName);
			if( contentType != null ) {
				mediaType = MediaType.valueOf(contentType);
			}
		}

		// isUTF8 defaults to true, so unless the client disables it, the stored type carries
		// charset=UTF-8.
		if( isUTF8 != null && isUTF8) {
			mediaType = mediaType.withCharset(StandardCharsets.UTF_8.name());
		}
		final String mimeType = mediaType.toString();
		
		// Unzipping needs both doUnzip and a zip type. startsWith still matches after the charset
		// step, e.g. "application/zip;charset=UTF-8".
		if( doUnzip && ( mimeType.startsWith( "application/zip" ) || mimeType.startsWith( "application/x-zip" ) ) )
		{

		   try( ZipInputStream zis = new ZipInputStream( inputStream ) )
		   {
	            ZipEntry zipEntry = zis.getNextEntry();
	            
	            while (zipEntry != null) {
	            	if( !zipEntry.isDirectory() ) {
			            // Each file entry lands at the upload path resolved with the entry name,
			            // and checkedPath rejects names that climb out with "..". Directory
			            // entries are skipped.
			            java.nio.file.Path relativePath = checkedPath( Paths.get( pathAsString ).resolve( zipEntry.getName() ) );
		            	String          relativePathMimeType = guessMimeType( zipEntry.getName(), isUTF8, this.context );
		            	// CloseShieldInputStream keeps the store from closing the shared
		            	// ZipInputStream, so the loop can read the next entry. getSize() is -1
		            	// when the entry header gives no size.
		            	Serioulizer.Stream relativePathContent  = Serioulizer.createStream( new CloseShieldInputStream( zis ), relativePathMimeType,  zipEntry.getSize() ); 
			            serioulizer.write( relativePath, relativePathContent );
	            	}         	
	                // closeEntry skips whatever part of the entry the store left unread, so
	                // getNextEntry starts at the next header.
	                zis.closeEntry();
	                zipEntry = zis.getNextEntry();
	            }		            
		   }
		   return Response.noContent().build();
		}
		else 
		{
			// Without unzipping, the document is stored under the path joined with the client's
			// file name, e.g. "docs" and "a.txt" give "docs/a.txt".
			serioulizer.write( checkedPath( Paths.get(pathAsString,fileName) ), Serioulizer.createStream(inputStream, mimeType, fileDetail.getSize()) );
			return Response.noContent().build();
		}
	}
	
	

	@Path(value="/document/{path : .+}")
	@DELETE
	public Response _DELETE_document__path( 
			@PathParam ("path") String pathAsString 
	) throws IOException
	{
		serioulizer.delete(checkedPath(Paths.get(pathAsString)));
		return Response.noContent().build();
	}

	private static List<String> paths2strings(List<java.nio.file.Path> paths) 
	{
		if( paths == null ) {
			return Collections.emptyList();
		}
		else {
			return paths.stream().map(x -> x.toString()).collect(Collectors.toList());
		}
	}

	private static java.nio.file.Path checkedPath(java.nio.file.Path path) 
	{
		// normalize() folds inner pairs, so only leading ".." elements survive: "../x" and
		// "a/../../x" are rejected while "a/../b" passes. The un-normalized path is what gets
		// returned.
		for( final java.nio.file.Path name : path.normalize() ) {
			if( "..".equals( name.toString() ) ) {
				throw new IllegalArgumentException("path [" + path + "] leaves the document root");
			}
		}
		return path;
	}
	
	private static void pipe( InputStream is, OutputStream os ) throws IOException {
		byte[] buffer = new byte[1024];
		int n = 0;
		// Copies in 1 KB chunks until read returns -1. Neither stream is closed here; the caller
		// owns both.
		while( ( n = is.read(buffer) ) > -1 )
		{
			os.write(buffer, 0, n);
		}
	}
	
	
    private static String guessMimeType( String pathAsString, Boolean isUTF8, ServletContext context ) 
    {
        // Falls back to application/octet-stream when the servlet context has no mapping for the
        // entry name.
        MediaType mediaType = MediaType.APPLICATION_OCTET_STREAM_TYPE;
        
        final String contentType = context.getMimeType( pathAsString );
        if( contentType != null ) {
        	mediaType = MediaType.valueOf(contentType);
        }
        
        // Applies the same UTF-8 charset rule as the single-file upload.
        if( isUTF8 != null && isUTF8 ) {
        	mediaType = mediaType.withCharset(StandardCharsets.UTF_8.name());
        }
        
        return mediaType.toString();
    }

	
}
