/*
 * Serves build data over JAX-RS from the shared BuildHub obtained at construction. The list and
 * reload endpoints delegate straight to the hub. The builds paths come in HTML and JSON forms,
 * chosen by the request's Accept header, and the HTML forms hand template paths to Jersey's MVC
 * support. Single-build lookups parse the UUID in the path and answer 404 when the hub has no such
 * build. The events endpoint prefers a stored event stream over serializing the build held in
 * memory.
 */
package net.veltano.neo.buildhub.web.jaxrs;

import com.google.common.base.Charsets;

import java.io.IOException;
import java.io.OutputStream;
import java.util.List;
import java.util.UUID;

import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.StreamingOutput;

import net.veltano.neo.buildhub.BuildHub;
import net.veltano.neo.buildhub.LAffreuxSingleton;
import net.veltano.neo.buildhub.core.model.Build;
import net.veltano.neo.buildhub.core.model.json.EventListSerializer;
import net.veltano.neo.geppaequo.cmis.ECMHelper;

import org.glassfish.jersey.server.mvc.Template;
import org.glassfish.jersey.server.mvc.Viewable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path("/")
public class Resource {

    private static final Logger log = LoggerFactory.getLogger(Resource.class);

    private final BuildHub hub;

    /**
     * By default Jersey builds a new resource instance for each request, so this hub lookup runs
     * on every request.
     */
    public Resource() throws IOException {
        hub = LAffreuxSingleton.getInstance();
    }

    @GET
    @Path("buildIds")
    @Produces(MediaType.APPLICATION_JSON)
    public List<String> getBuildIds() throws IOException {
        return hub.getBuildsIds();
    }

    @POST
    @Path("reload")
    public Response reload() throws IOException {
        hub.reload();
        // Answers 204 No Content with an empty body once the hub has reloaded; an IOException from
        // reload propagates instead.
        return Response.noContent().build();
    }

    /**
     * This method shares the builds path with getBuildsPropertiesAsJson: a request sending Accept:
     * text/html gets this page, while Accept: application/json gets the build list.
     */
    @GET
    @Path("builds")
    @Produces(MediaType.TEXT_HTML)
    public Viewable getBuildsAsHtml() throws IOException {
        return new Viewable("/WEB-INF/buildhub/buildhub");
    }

    @GET
    @Path("builds/live")
    @Produces(MediaType.TEXT_HTML)
    public Viewable getLiveShowAsHtml() throws IOException {
        return new Viewable("/WEB-INF/buildhub/live");
    }

    @GET
    @Path("builds")
    @Produces(MediaType.APPLICATION_JSON)
    public List<Build> getBuildsPropertiesAsJson() throws IOException {
        return hub.getBuilds();
    }

    /**
     * The path pattern accepts only lowercase hex, with 4 as the first digit of the third group
     * and 8, 9, a or b opening the fourth, which is the layout of a version 4 random UUID.
     */
    @GET
    @Template
    @Path("builds/{buildId: [a-f0-9]{8}-?[a-f0-9]{4}-?4[a-f0-9]{3}-?[89ab][a-f0-9]{3}-?[a-f0-9]{12}}")
    @Produces(MediaType.TEXT_HTML)
    public Viewable getBuildAsHtml(@PathParam("buildId") String buildIdAsAString) throws IOException {
        UUID buildId = UUID.fromString(buildIdAsAString);
        Build build = hub.getBuild(buildId);
        // A well-formed UUID that the hub does not know yields a 404 rather than a view with a
        // null model.
        if (build == null) {
            throw new WebApplicationException("build [" + buildIdAsAString + "] not found", Response.Status.NOT_FOUND);
        }
        return new Viewable("/WEB-INF/buildhub/build", build);
    }

    @GET
    @Path("builds/{buildId: [a-f0-9]{8}-?[a-f0-9]{4}-?4[a-f0-9]{3}-?[89ab][a-f0-9]{3}-?[a-f0-9]{12}}")
    @Produces(MediaType.APPLICATION_JSON)
    public Build getBuildAsJson(@PathParam("buildId") String buildIdAsAString) throws IOException {
        UUID buildId = UUID.fromString(buildIdAsAString);
        Build build = hub.getBuild(buildId);
        if (build == null) {
            throw new WebApplicationException("build [" + buildIdAsAString + "] not found", Response.Status.NOT_FOUND);
        }
        return build;
    }

    @GET
    @Path("builds/{buildId: [a-f0-9]{8}-?[a-f0-9]{4}-?4[a-f0-9]{3}-?[89ab][a-f0-9]{3}-?[a-f0-9]{12}}/events")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getBuildEventsAsJsonStream(@PathParam("buildId") String buildIdAsAString) throws IOException {
        UUID buildId = UUID.fromString(buildIdAsAString);
        ECMHelper.Stream stream = hub.getBuildEventsStream(buildId);
        // The hub's stored stream is sent as is, with its own MIME type and Content-Length, so the
        // build itself is never loaded.
        if (stream != null) {
            return Response.ok(stream.getInputStream(), stream.getMimeType()).header(HttpHeaders.CONTENT_LENGTH, stream.getLength()).build();
        }
        // When there is no stored stream, the build's in-memory event list is serialized as UTF-8
        // JSON while the response is written.
        final Build build = hub.getBuild(buildId);
        if (build != null) {
            return Response.ok(new StreamingOutput() {
                @Override
                public void write(OutputStream outputStream) throws IOException, WebApplicationException {
                    try {
                        new EventListSerializer().write(outputStream, build.getEventList());
                    } catch (Exception e) {
                        // Any serialization failure, checked or unchecked, is rethrown as a
                        // WebApplicationException, which Jersey reports as a 500 error.
                        throw new WebApplicationException(e);
                    }
                }
            }, MediaType.APPLICATION_JSON_TYPE.withCharset(Charsets.UTF_8.toString())).build();
        }
        // This line is reached only when the hub has neither a stream nor a build for the id.
        throw new WebApplicationException("build [" + buildIdAsAString + "] not found", Response.Status.NOT_FOUND);
    }

}
