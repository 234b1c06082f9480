/*
 * Exposes the series set over REST under v1. Series names arrive base64-encoded in the path, and
 * the raw segment is used when decoding fails. Each change (adding a value, deleting a series or
 * purging) is persisted at once through serialize, and reading or deleting a missing series gives
 * 404. Mean and estimate are returned as plain-text integers.
 */
package net.veltano.neo.garance.jaxrs;

import java.io.UnsupportedEncodingException;
import java.util.Base64;

import javax.inject.Inject;
import javax.inject.Singleton;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status;

import net.veltano.neo.garance.Series;
import net.veltano.neo.garance.SeriesSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
@Path("/v1")
public class Resource {
	
    @Inject
    private SeriesSet seriesSet;

    private Base64.Decoder base64decoder = Base64.getDecoder();
    
    private final static Logger log = LoggerFactory.getLogger(Resource.class); 

	@Path("/series")
	@DELETE
	public Response purgeNotUpdatedSinceDays(Integer days) {
		seriesSet.purgeNotUpdatedSinceDays(days);
		seriesSet.serialize();
		return Response.status(Status.NO_CONTENT).build();
	}

	@Path("/series/{series : .+}")
	@DELETE
	public Response deleteSeries(@PathParam("series") String seriesName) {
		
		try {
			// A name that is not valid base64, such as one containing '!', keeps its raw form. A
			// plain name that happens to be valid base64 is decoded instead.
			seriesName = new String(base64decoder.decode(seriesName), "UTF-8");
		}
		catch (IllegalArgumentException | UnsupportedEncodingException e) {
			log.warn("cannot base64-decode {}", seriesName);
		}
		
		Series series = seriesSet.get(seriesName);
		// Checking first lets a missing name return 404 instead of a silent 204.
		if(series == null) {
			return Response.status(Status.NOT_FOUND).build();
		}
		else {
			seriesSet.remove(seriesName);
			seriesSet.serialize();
			return Response.status(Status.NO_CONTENT).build();
		}
	}
	
	@Path("/series/{series : .+}/values/{value : .+}")
	@POST
	public Response putValue(@PathParam("series") String seriesName, @PathParam("value") Double sample) {
		
		try {
			seriesName = new String(base64decoder.decode(seriesName), "UTF-8");
		}
		catch (IllegalArgumentException | UnsupportedEncodingException e) {
			log.warn("cannot base64-decode {}", seriesName);
		}

		// put creates the series on its first sample, and the response is 201 in both cases.
		seriesSet.put(seriesName, sample);
		seriesSet.serialize();
		return Response.status(Status.CREATED).build();
	}
	
	@Path("/series/{series : .+}/mean")
	@Produces(MediaType.TEXT_PLAIN)
	@GET
	public Response getMean(@PathParam("series") String seriesName) {
		try {
			seriesName = new String(base64decoder.decode(seriesName), "UTF-8");
		}
		catch (IllegalArgumentException | UnsupportedEncodingException e) {
			log.warn("cannot base64-decode {}", seriesName);
		}
		
		Series series = seriesSet.get(seriesName);
		if(series == null) {
			return Response.status(Status.NOT_FOUND).build();
		}
		else {
			long mean = series.getMean();
			return Response.status(Status.OK).entity(mean).build();
		}
	}

	@Path("/series/{series : .+}/estimate")
	@Produces(MediaType.TEXT_PLAIN)
	@GET
	public Response getEstimate(@PathParam("series") String seriesName) {
		try {
			seriesName = new String(base64decoder.decode(seriesName), "UTF-8");
		}
		catch (IllegalArgumentException | UnsupportedEncodingException e) {
			log.warn("cannot base64-decode {}", seriesName);
		}
		
		Series series = seriesSet.get(seriesName);
		if(series == null) {
			return Response.status(Status.NOT_FOUND).build();
		}
		else {
			long estimate = series.getEstimate();
			return Response.status(Status.OK).entity(estimate).build();
		}
	}

}
