/*
 * Serves the build REST API under /v1, and each method delegates to one shared BuildHub. Paths
 * such as /builds and /builds/{id} each have an HTML method and a JSON method, and Jersey picks
 * one by matching the request's Accept header against @Produces. HTML methods return Viewables
 * that JSP renders from /WEB-INF/buildhub, and JSON methods return objects that Jackson writes.
 * Lookups by id parse the path into a UUID and answer 404 when the hub has no build for it.
 */
package net.veltano.neo.buildhub.web.jaxrs;

import com.google.common.base.Charsets;

import java.io.IOException;
import java.io.OutputStream;
import java.util.List;
import java.util.UUID;

import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.StreamingOutput;

import net.veltano.neo.buildhub.BuildHub;
import net.veltano.neo.buildhub.LAffreuxSingleton;
import net.veltano.neo.buildhub.core.model.Build;
import net.veltano.neo.buildhub.core.model.json.EventListSerializer;
import net.veltano.neo.serioulizer.Serioulizer;

import org.glassfish.jersey.server.mvc.Template;
import org.glassfish.jersey.server.mvc.Viewable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path("/v1")
public class Resource {
    private static final Logger log = LoggerFactory.getLogger(Resource.class);

    /**
     * Resource instances keep no state of their own; all build data lives in this shared hub.
     */
    private final BuildHub hub = LAffreuxSingleton.getInstance();

    /**
     * The throws clause is needed because getInstance, called in the field initializer above, runs
     * as part of this constructor.
     */
    public Resource() throws IOException{
    }

    @GET
    @Path("/buildIds")
    @Produces(MediaType.APPLICATION_JSON)
    public List<String> getBuildIds() throws IOException {
        return hub.getBuildsIds();
    }

    @POST
    @Path("/reload")
    public Response reload() throws IOException {
        hub.reload();
        // Answers 204 No Content, with an empty body, once the hub's reload has returned.
        return Response.noContent().build();
    }

    @GET
    @Path("/builds")
    @Produces(MediaType.TEXT_HTML)
    public Viewable getBuildsAsHtml()  throws IOException {
        // The page is rendered with no model object, so no build data is passed to it here.
        return new Viewable("/WEB-INF/buildhub/buildhub");
    }

    @GET
    @Path("/builds/live")
    @Produces(MediaType.TEXT_HTML)
    public Viewable getLiveShowAsHtml() throws IOException {
        return new Viewable("/WEB-INF/buildhub/live");
    }

    @GET
    @Path("/builds")
    @Produces(MediaType.APPLICATION_JSON)
    public List<Build> getBuildsPropertiesAsJson() throws IOException  {
        return hub.getBuilds();
    }

    // keep == 0 deletes every build, otherwise only builds older than keep are cleaned
    @DELETE
    @Path("/builds")
    @Produces(MediaType.APPLICATION_JSON)
    public Response deleteBuilds(@QueryParam(value="keep") final Integer keep_builds_younger_than) throws IOException {
        final Integer deleted;
        if (keep_builds_younger_than == null) {
            // A missing keep is rejected with 400 rather than given a default. Negative values are
            // not checked and go to clean unchanged.
            throw new WebApplicationException("keep is missing", Response.Status.BAD_REQUEST);
        }
        if (keep_builds_younger_than == 0) {
            deleted = hub.deleteBuilds();
        }
        else {
            deleted = hub.clean(keep_builds_younger_than);
        }
        // Answers 200 with the hub's Integer as the JSON body, e.g. 3 for ?keep=7 when clean(7)
        // returns 3.
        return Response.status(Response.Status.OK).entity(deleted).build();
    }

    // the path parameter must be a version 4 UUID
    @GET
    @Template
    @Path("/builds/{buildId: [a-f0-9]{8}-?[a-f0-9]{4}-?4[a-f0-9]{3}-?[89ab][a-f0-9]{3}-?[a-f0-9]{12}}")
    @Produces(MediaType.TEXT_HTML)
    public Viewable getBuildAsHtml(@PathParam("buildId") final String buildIdAsAString) throws  IOException  {

        // The path pattern admits only lowercase hex, with 4 as the version digit and 8, 9, a or b
        // as the variant digit, so other ids fail routing with 404 before reaching this method.
        final UUID buildId = UUID.fromString(buildIdAsAString);
        final Build  build = hub.getBuild(buildId);

        if (build != null) {
            return new Viewable("/WEB-INF/buildhub/build", build);
        } else {
            throw new WebApplicationException("build ["+buildIdAsAString+"] not found", Response.Status.NOT_FOUND);
        }
    }

    @GET
    @Path("/builds/{buildId: [a-f0-9]{8}-?[a-f0-9]{4}-?4[a-f0-9]{3}-?[89ab][a-f0-9]{3}-?[a-f0-9]{12}}")
    @Produces(MediaType.APPLICATION_JSON)
    public Build getBuildAsJson(@PathParam("buildId") final String buildIdAsAString) throws  IOException {

        final UUID buildId = UUID.fromString(buildIdAsAString);
        final Build  build = hub.getBuild(buildId);

        if (build != null) {
            return build;
        } else {
            throw new WebApplicationException("build ["+buildIdAsAString+"] not found", Response.Status.NOT_FOUND);
        }
    }

    @GET
    @Path("/builds/{buildId: [a-f0-9]{8}-?[a-f0-9]{4}-?4[a-f0-9]{3}-?[89ab][a-f0-9]{3}-?[a-f0-9]{12}}/events")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getBuildEventsAsJsonStream(@PathParam("buildId") final String buildIdAsAString) throws IOException  {

        final UUID buildId = UUID.fromString(buildIdAsAString);

        final Serioulizer.Stream stream = hub.getBuildEventsStream(buildId);

        if (stream != null) {

            // The stored bytes are passed through unchanged, together with the MIME type and
            // Content-Length recorded with them.
            return Response.ok(stream.getInputStream(), stream.getMimeType())
                    .header("Content-Length", stream.getLength())
                    .build();

        } else {
            // The build is loaded only when no stored stream exists, so a build with no stored
            // stream still gets its events served.
            final Build  build = hub.getBuild(buildId);

            if (build != null) {
                // no stored event stream: serialize the build's event list on the fly
                return Response
                        .ok(new StreamingOutput() {
                            @Override public void write(OutputStream outputStream) throws IOException, WebApplicationException {
                                try {
                                    // Runs when Jersey writes the body, after this method has
                                    // returned. The response therefore carries no Content-Length,
                                    // and the build is captured by the anonymous class.
                                    new EventListSerializer().write(outputStream, build.getEventList());
                                } catch (final Exception e) {
                                    // Every failure, checked or not, becomes a
                                    // WebApplicationException, which write is declared to throw.
                                    throw new WebApplicationException(e);
                                }
                            }
                        },
                                MediaType.APPLICATION_JSON_TYPE.withCharset(Charsets.UTF_8.toString()))
                        .build();
            } else {
                throw new WebApplicationException("build ["+buildIdAsAString+"] not found", Response.Status.NOT_FOUND);
            }
        }
    }

}
