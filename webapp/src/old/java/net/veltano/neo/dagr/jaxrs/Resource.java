/*
 * Serves the shared Dags registry over JAX-RS. It lists every dag as JSON or as an HTML view,
 * reloads from storage, returns one dag or its topological orders, and adds or removes the
 * caller's subscriptions. Each constructed instance calls load, which replaces all maps in Dags
 * and keeps only the subscriptions whose dag keys are still present. Every handler takes the user
 * from getUsername, so callers with no principal share the single "anonymous" subscription set.
 * DagInfo is the per-dag row that the listing endpoints return.
 */
package net.veltano.neo.dagr.jaxrs;

import java.io.IOException;
import java.security.Principal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status;

import net.veltano.neo.dagr.Dags;
import net.veltano.neo.dagr.model.Dag;

import org.glassfish.jersey.server.mvc.Viewable;

/**
 * JAX-RS resource listing the dags, their topological orders and the user subscriptions.
 */
@Path("/")
public class Resource<T> {

	@Context
	ServletContext context;

	Dags dags = Dags.getInstance();

	/**
	 * Each construction rebuilds every dag graph, and the failure list that load returns is
	 * discarded here.
	 */
	public Resource() throws IOException {
		dags.load();		
	}

	// LIST ALL DAGS as JSON
	@GET
	@Path("")
	@Produces({ MediaType.APPLICATION_JSON })
	public List<DagInfo> getAllDAGs(@Context HttpServletRequest request) {

		String username = getUsername(request);

		Collection<Dag> dagsCollection = dags.getDAGs();

		// The username is never null here, so the subscribed flag of each row is looked up for
		// that user.
		return buildDagInfoList(dagsCollection, username);

	}

	// LIST ALL DAGS as HTML
	@GET
	@Path("")
	@Produces(MediaType.TEXT_HTML)
	public Viewable getAllDAGsAsHtml(@Context HttpServletRequest request) throws IOException {

		return new Viewable("/WEB-INF/dagr/dags", this.getAllDAGs(request));

	}

	// reload
	@POST
	@Path("")
	@Produces({ MediaType.APPLICATION_JSON })
	public Response reload() {

		// The body holds one (source, message) pair per file or folder that failed to load; an
		// empty list means nothing failed.
		return Response.status(Status.OK).entity(dags.load()).build();

	}

	// SELECT DAG as HTML TODO
	@GET
	@Path("{dag : .+}")
	@Produces(MediaType.TEXT_HTML)
	public Viewable getDAGasHTML(@PathParam("dag") String dagkey, @Context HttpServletRequest request)
			throws Exception {

		List<DagInfo> allDAGs = getAllDAGs(request);
		
		// Removes every subscription the user holds, so that after the subscribe call below the
		// selected dag is the only one. An unknown dagkey makes Dags.subscribe throw IOException
		// after the others have already been removed.
		for(DagInfo di : allDAGs) {
			unsubscribe(di.key, request);
		}
		
		subscribe(dagkey, request);

		return new Viewable("/WEB-INF/dagr/dags", this.getAllDAGs(request));

	}

	// GET DAG as JSON
	@GET
	@Path("{dag : .+}")
	@Produces({ MediaType.APPLICATION_JSON })
	public Dag getDAG(@PathParam("dag") String dagkey) throws Exception {

		// Returns null for a key that is not loaded.
		return dags.getDAG(dagkey);

	}

	// GET DAG as TOPOLOGICAL order
	@GET
	@Path("{dag : .+}/topological")
	@Produces({ MediaType.APPLICATION_JSON })
	public List<String> getTopological(@PathParam("dag") String dagkey) throws Exception {

		// Lists node ids so that the source of each link comes before its target.
		return dags.getDAG2(dagkey).getTopologicalOrder();

	}

	// GET TOPOLOGICARTIFACTS order
	@GET
	@Path("{dag : .+}/topologicartifacts")
	@Produces({ MediaType.APPLICATION_JSON })
	public List<String> getTopologicartifacts(@PathParam("dag") String dagkey) throws Exception {

		return dags.getDAG2(dagkey).getTopologicartifactsOrder();

	}

	@GET
	@Path("subscription")
	@Produces({ MediaType.APPLICATION_JSON })
	public List<DagInfo> getUserDAGs(@Context HttpServletRequest request) throws Exception {

		String username = getUsername(request);
		if (username == null)
			throw new WebApplicationException(Status.UNAUTHORIZED);

		Collection<Dag> dagsCollection = dags.getUserDAGs(username);

		// The empty username marks every row as subscribed without a lookup, since each dag came
		// from the user's own list.
		return buildDagInfoList(dagsCollection, "");

	}

	private List<DagInfo> buildDagInfoList(Collection<Dag> dagsCollection, String username) {

		List<DagInfo> ret = new ArrayList<>(dagsCollection.size());

		for (Dag dag : dagsCollection) {

			DagInfo dagInfo = new DagInfo();
			dagInfo.name = dag.getName();
			dagInfo.key = dag.getKey();
			dagInfo.url = dag.getSource();
			// null username: unknown, empty username: all subscribed
			dagInfo.subscribed = (username == null)?null:(username.length()==0)?true:
					dags.isUserSubscribed(dag.getKey(), username).booleanValue();

			ret.add(dagInfo);

		}

		return ret;

	}
	
	@POST
	@Path("subscription/{dag : .+}")
	public Response subscribe(
				@PathParam("dag") String dagkey,
				@Context HttpServletRequest request
			) throws IOException {
		
		String username = getUsername(request);

		if (username == null)
			return Response.status(Status.UNAUTHORIZED).build();

		// Returns OK when the pair is new and NOT_MODIFIED when the user already had it; an
		// unknown dag key throws IOException from Dags.
		if (dags.subscribe(dagkey, username)) {
			return Response.status(Status.OK).build();
		} else {
			return Response.status(Status.NOT_MODIFIED).build();
		}
		
	}

	@DELETE
	@Path("subscription/{dag : .+}")
	public Response unsubscribe(
				@PathParam("dag") String dagkey,
				@Context HttpServletRequest request
			) throws IOException {
		
		String username = getUsername(request);

		if (username == null)
			return Response.status(Status.UNAUTHORIZED).build();

		if (dags.unsubscribe(dagkey, username)) {
			return Response.status(Status.OK).build();
		} else {
			return Response.status(Status.NOT_MODIFIED).build();
		}
		
	}
	
	public static String ANONYMOUS = "anonymous"; 
	
	/**
	 * Falls back to ANONYMOUS for a missing principal or an empty name, so it never returns null.
	 */
	private static String getUsername(HttpServletRequest request) {

		Principal userPrincipal = request.getUserPrincipal();
		if (userPrincipal == null) {
			return ANONYMOUS;
		}

		String username = userPrincipal.getName();
		if (username == null || username.isEmpty()) {
			return ANONYMOUS;
		}

		return username;

	}

	/**
	 * One listing row: the dag's name, its key, its source as url, and a subscribed flag for the
	 * current user that may be null.
	 */
	public static class DagInfo {

		private String name;

		private String key;

		private String url;

		private Boolean subscribed;

		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}

		public String getKey() {
			return key;
		}

		public void setKey(String key) {
			this.key = key;
		}

		public String getUrl() {
			return url;
		}

		public void setUrl(String url) {
			this.url = url;
		}

		public Boolean getSubscribed() {
			return subscribed;
		}

		public void setSubscribed(Boolean subscribed) {
			this.subscribed = subscribed;
		}

	}

}
