/*
 * A singleton JAX-RS resource at the root path serves the Paroles instance obtained from
 * Paroles.getInstance(). It returns the whole list as JSON, reloads or saves it on command,
 * creates or merges an entry from form fields, and renders entries as HTML through a template.
 * Every create or merge saves the store at once. Two GET methods share one path template, and
 * Jersey picks between them by the requested media type.
 */
package net.veltano.neo.parole.jaxrs;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.inject.Singleton;
import javax.ws.rs.Consumes;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.FormParam;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import net.veltano.neo.parole.model.Parole;
import net.veltano.neo.parole.model.Paroles;

import org.glassfish.jersey.server.mvc.Viewable;
import org.joda.time.DateTime;

@Singleton
@Path("")
public class Resource {
    
    private Paroles paroles = Paroles.getInstance();
    
    /**
     * The constructor opens the store once, when Jersey creates the singleton; an IOException here
     * fails resource creation.
     */
    public Resource() throws IOException {
        paroles.open();
    }
    
    @GET
    @Path("")
    @Produces(MediaType.APPLICATION_JSON)
    public List<Parole> getAllParoles() {
        // Returns a new list holding the current elements, so serializing or changing the response
        // never touches the store's own list.
        return new ArrayList<>(paroles.getParoles());        
    }

    @POST
    @Path("reload")
    public Response reload() throws IOException {
        // Re-reads the store through open() and answers 204 with no body.
        paroles.open();
        return Response.status(Response.Status.NO_CONTENT).build();
    }

    @POST
    @Path("save")
    public Response save() throws IOException {
        paroles.save();
        return Response.status(Response.Status.NO_CONTENT).build();
    }

    @PUT
    @Path("")
    @Consumes(MediaType.APPLICATION_FORM_URLENCODED)
    @Produces(MediaType.APPLICATION_JSON)
    public Response modifyParole(@FormParam("title") String title,
                                 @FormParam("trackId") String trackId,
                                 @FormParam("userId") String userId,
                                 @FormParam("days") List<DateTime> days,
                                 @FormParam("paragraph") Integer paragraph,
                                 @FormParam("secretToken") String secretToken) throws IOException {
        // PUT runs exactly the POST logic, so both verbs create or merge and answer 201 or 204
        // alike.
        return addParole(title, trackId, userId, days, paragraph, secretToken);
    }

    @POST
    @Path("")
    @Consumes(MediaType.APPLICATION_FORM_URLENCODED)
    @Produces(MediaType.APPLICATION_JSON)
    public Response addParole(@FormParam("title") String title,
                              @FormParam("trackId") String trackId,
                              @FormParam("userId") String userId,
                              @FormParam("days") List<DateTime> days,
                              @FormParam("paragraph") Integer paragraph,
                              @FormParam("secretToken") String secretToken) throws IOException {
        
        // The answer is 201 unless an entry with this trackId already exists.
        Response.Status status = Response.Status.CREATED;
        Parole parole = paroles.getParole(trackId);
        
        // When merging, any form field left out (null) keeps the stored value.
        if( parole != null) {
            status = Response.Status.NO_CONTENT;
            if( title == null ) {
                title = parole.getTitle();
            }
            if( userId == null ) {
                userId = parole.getUserId();
            }
            // Days that were sent are added to, not swapped for, the stored ones. For example,
            // stored [d1] plus sent [d2] gives [d2, d1], and duplicates are kept.
            if( days == null || days.size() == 0 ) {
                days = parole.getDays();
            }
            else {
                if( parole.getDays() != null && parole.getDays().size() > 0 ) {
                    days.addAll(parole.getDays());
                }
            }
            if( paragraph == null ) {
                paragraph = parole.getParagraph();
            }
            if( secretToken == null ) {
                secretToken = parole.getSecretToken();
            }
        }
        
        // The merged or new Parole is handed to the store, and the whole store is then written
        // out.
        paroles.addParole(new Parole(title, trackId, userId, days, paragraph, secretToken));
        paroles.save();
        
        return Response.status(status).build();
    }

    /**
     * Renders a Parole built from query values without storing it. The title is always null, and
     * absent parameters fall back to the defaults shown, with paragraph 0. The literal "onthefly"
     * path is matched ahead of the {trackId} template.
     */
    @GET
    @Path("onthefly")
    @Produces(MediaType.TEXT_HTML)
    public Viewable getParoleAsHTML(@DefaultValue("200813526")@QueryParam("trackId") String trackId,
                                    @DefaultValue("17366398")@QueryParam("userId") String userId,
                                    @QueryParam("day") List<DateTime> days,
                                    @DefaultValue("0")@QueryParam("paragraph") Integer paragraph,
                                    @QueryParam("secretToken") String secretToken) throws Exception {
        
        return new Viewable("/WEB-INF/parole/parole", new Parole(null, trackId, userId, days, paragraph, secretToken));
    }

    /**
     * The regex .+ lets a trackId contain slashes. This method serves requests that accept
     * text/html, and getParole below serves JSON requests on the same path.
     */
    @GET
    @Path("{trackId : .+}")
    @Produces(MediaType.TEXT_HTML)
    public Viewable getParoleasHTML(@PathParam("trackId") String trackId) throws Exception {
        Parole parole = paroles.getParole(trackId);
        if( parole == null ) {
            // An unknown trackId becomes a 404 rather than a template rendered with null.
            throw new WebApplicationException(Response.Status.NOT_FOUND);
        }
        return new Viewable("/WEB-INF/parole/parole", parole);
    }

    @GET
    @Path("{trackId : .+}")
    @Produces(MediaType.APPLICATION_JSON)
    public Parole getParole(@PathParam("trackId") String trackId) throws Exception {
        Parole parole = paroles.getParole(trackId);
        if( parole == null ) {
            throw new WebApplicationException(Response.Status.NOT_FOUND);
        }
        return parole;
    }
}
