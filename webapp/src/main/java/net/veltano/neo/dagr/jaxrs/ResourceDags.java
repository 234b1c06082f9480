/*
 * Exposes the dag registry over JAX-RS under "v1": JSON endpoints to list, read, search, jq-filter
 * and slice dags into registered sub-dags, endpoints that start, cancel, inspect and feed events
 * into cleaning runs per bus scope, and HTML views rendered through Jersey templates. As an
 * Observer of the injected Dags, it reacts to notifications by closing subscriptions through
 * GaranceWrapper, or by opening them and installing a node cleaning function built from each dag's
 * properties. Most lookups go through the private _get helpers, which turn an unknown dag or node
 * into a 404 (or a 501 when a node name is shared). Node events and forced state changes are
 * forwarded to the scope's bus, with the current request URI passed along as the third send
 * argument.
 */
package net.veltano.neo.dagr.jaxrs;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Function;
import com.google.common.base.Splitter;
import com.google.common.collect.Iterators;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.URI;
import java.security.InvalidParameterException;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Observable;
import java.util.Observer;
import java.util.Set;
import java.util.SortedSet;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;
import javax.inject.Inject;
import javax.inject.Singleton;
import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.NotFoundException;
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
import javax.ws.rs.core.UriBuilder;

import net.veltano.neo.dagr.DagOnSteroids;
import net.veltano.neo.dagr.DagOnSteroids.DagCleaner;
import net.veltano.neo.dagr.DagOnSteroids.NodeCleaner;
import net.veltano.neo.dagr.DagOnSteroids.NodeCleaner.NodeCleaningResult;
import net.veltano.neo.dagr.DagOnSteroids.NodeCleaner.NodeState;
import net.veltano.neo.dagr.DagOnSteroids.NodeNameVersion;
import net.veltano.neo.dagr.DagOnSteroids.State;
import net.veltano.neo.dagr.Dags;
import net.veltano.neo.dagr.Scope;
import net.veltano.neo.dagr.bus.Bus;
import net.veltano.neo.dagr.bus.BusEvent;
import net.veltano.neo.dagr.jaxrs.jenkins.NodeCleanerJenkins;
import net.veltano.neo.dagr.jaxrs.travis.NodeCleanerTravis;
import net.veltano.neo.dagr.model.Dag;
import net.veltano.neo.dagr.model.Dag.Node;
import net.veltano.neo.dagr.model.Pair;
import net.veltano.neo.dagr.model.SubDagIncludes;
import net.thisptr.jackson.jq.exception.JsonQueryException;

import org.glassfish.jersey.server.mvc.Viewable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * One instance serves every request under "v1", so its fields are shared by all calls; it
 * registers itself with Dags exactly once, in postConstruct.
 */
@Singleton
@Path("v1")
public class ResourceDags implements Observer {

    // =========================================================================
    // INNER CLASSES
    // =========================================================================
    
    public static class Model {
        /**
         * Model handed to the "/WEB-INF/dagr/dag" template by dagSub_GET_HTML: the dag infos to
         * show, an optional warning text and an optional caught exception.
         */
        final List<DagInfo>     infos;
        final String            warning;
        final Exception         exception;
        public Model(List<DagInfo> infos, String warning, Exception exception) {
            // A null list becomes an empty one, so the not-found path of dagSub_GET_HTML, which
            // passes null, still gives the template a list to iterate.
            this.infos     = infos==null?Collections.emptyList():infos;
            this.warning   = warning ;
            this.exception = exception ;
        }

        public List<DagInfo> getInfos() {
            return infos;
        }
        public String getWarning() {
            return warning;
        }
        public Exception getException() {
            return exception;
        }            
    }

    /**
     * Error body with a single "error" property; the static factory and valueOf let callers build
     * the entity in one expression inside a Response builder.
     */
    @JsonIgnoreProperties
    public static class Error {
        @JsonProperty final String error;
        public static Error error(String error) {
            return new Error(error);
        }
        public Error(String error) {
            this.error = error;
        }
        /**
         * Picks the entity form for a media type: the object itself for JSON, so Jackson writes
         * {"error": "..."}, and the bare string for plain text and for any other type, as
         * dagBusJournal_GET_TEXT_PLAIN relies on.
         */
        public Object valueOf(MediaType mediaType) {
            if ( mediaType.equals(MediaType.TEXT_PLAIN_TYPE)) {
                return error;
            } else if ( mediaType.equals(MediaType.APPLICATION_JSON_TYPE)) {
                return this;
            } else {
                return error;
            }
        }
    }
    
    /**
     * Informational reply body written as {"message": "..."}, used by dagBusSub_DELETE to report
     * the outcome of a cancel request.
     */
    @JsonIgnoreProperties
    public static class Message {
        @JsonProperty final String message;
        public static Message message(String message) {
            return new Message(message);
        }
        public Message(String message) {
            this.message = message;
        }
    }

    /**
     * Result of _getDagAndNodeByName: the dag together with the single node found by name, so
     * callers get both from one lookup.
     */
    static class DagAndNode {
        final Dag dag;
        final Dag.Node node;
        static DagAndNode dagAndNode(Dag dag, Dag.Node node) {
            return new DagAndNode(dag, node);
        }
        private DagAndNode(Dag dag, Dag.Node node) {
            this.dag = dag;
            this.node = node;
        }
    }
    
    /**
     * Result of _getDagOnSteroidsAndNodeByName: the wrapper, needed for version queries, together
     * with the single node found by name.
     */
    static class DagOnSteroidsAndNode {
        final DagOnSteroids dagOnSteroids;
        final Dag.Node node;
        static DagOnSteroidsAndNode dagOnSteroidsAndNode(DagOnSteroids dagOnSteroids, Dag.Node node) {
            return new DagOnSteroidsAndNode(dagOnSteroids, node);
        }
        private DagOnSteroidsAndNode(DagOnSteroids dagOnSteroids, Dag.Node node) {
            this.dagOnSteroids = dagOnSteroids;
            this.node = node;
        }
    }    

    // keys are uri templates
    public static final String _PING = "_ping_";

    /**
     * Fragments named with a double underscore carry a slash on both sides so they join straight
     * onto "{dag}" and the next segment, e.g. __DAGS+"{dag}"+__SUBS+"{sub}" gives
     * "/dags/{dag}/subs/{sub}".
     */
    public static final String _VIEWS = "/views";
    public static final String __DAGS = "/dags/";
    public static final String __BUSES = "/buses/";
    public static final String __SUBS = "/subs/";
    public static final String __NODES = "/nodes/";
    public static final String __VERSIONS = "/versions/";
    public static final String __STATES = "/states/";
    public static final String __EVENTS = "/events/";
    public static final String __DESCRIPTION = "/description/";

    /**
     * _RELOAD and _SEARCH have no slash because they follow __DAGS directly ("/dags/reload");
     * _RELOAD_ME adds one to follow "{dag}" ("/dags/{dag}/reload"). The other constants start with
     * a slash and end a path.
     */
    public static final String _RELOAD  = "reload";
    public static final String _SEARCH  = "search";
    public static final String _INFO = "/info";
    public static final String _JOURNAL = "/journal";
    public static final String _RELOAD_ME  = '/'+_RELOAD;
    public static final String _RULES  = "/rules";
    public static final String _FILTER  = "/filter";
    public static final String _CURR_VER = "/current";
    public static final String _NEXT_VER = "/next";
    public static final String _TOPOLOGICAL = "/topological";
    public static final String _ISOMORPH = "/isomorph";

    /**
     * Accepted values of the "type" query parameter of topological_GET_JSON; JAX-RS converts the
     * text through the enum's valueOf, so it must match a constant name exactly, e.g. "NAME".
     */
    public static enum TopologicalReturnType {
        ID,   //id
        NAME, //name
        GAV ; //gucrid, or id when no artifactId can be read from it
    }
    
    // =========================================================================
    // SINGLETON
    // =========================================================================
    
    private static final Logger LOG = LoggerFactory.getLogger(ResourceDags.class);
    /**
     * Prefix placed in log lines so messages from this resource can be told apart.
     */
    private final static String SIMPLENAME = ResourceDags.class.getSimpleName();
    
    /**
     * Shared holder of the bus subscriptions that update opens and closes.
     */
    private final GaranceWrapper garanceWrapper = GaranceWrapper.THIS;
    
    /**
     * Registry of loaded dags; every lookup and reload goes through it, and it is also the only
     * Observable whose notifications update acts on.
     */
    @Inject
    private Dags dags;
    
    /**
     * Used by _initProperties to build the callback base URL, which checks it for null first, and
     * by _sendBusEvent, which reads the request URI from it without a check.
     */
    @Context
    private HttpServletRequest request;

    /**
     * Nothing happens here because dags is injected only after construction; setup that needs it
     * waits for postConstruct.
     */
    @Inject
    public ResourceDags() throws IOException {
    }

    /**
     * Registers as observer first, then calls update itself with an empty collection, which takes
     * the Collection branch and initialises subscriptions and cleaning functions for every dag
     * already loaded. The collected per-dag messages stay in this local list and are not returned
     * or logged.
     */
    @PostConstruct
    public void postConstruct() {
        dags.addObserver(this);
        
        Collection< Entry<String, Collection<Entry<String, String>>>> exceptions = new ArrayList<>();
        this.update(dags, exceptions);
    }

    /**
     * Dispatches on the notification argument: Boolean true closes every subscription, a String
     * closes those of the named dag, an Entry initialises that one dag, and a Collection
     * initialises all dags. Notifications from any other Observable, or from a different Dags
     * instance, return at once; Boolean false and other argument types fall through with no
     * effect.
     */
    @SuppressWarnings("unchecked")
    @Override
    public void update(Observable o, Object arg) {
        if ( ! (o instanceof Dags) || ! dags.equals(o) ) {
            return;
        }
        if ( arg instanceof Boolean && ((Boolean) arg) == true ) {
            garanceWrapper._closeGaranceSubscriptions();
        }
        else if ( arg instanceof String ) { 
            String dagName = (String) arg;
            garanceWrapper._closeGaranceSubscription(dagName);
        }
        else if ( arg instanceof Entry ) {
            // The entry maps a dag name to its message collection; messages are appended to that
            // collection in place, so it must be modifiable and the notifier finds them there once
            // notification returns.
            Entry<String, Collection<Entry<String, String>>> thisDagEntry = (Entry<String, Collection<Entry<String, String>>>) arg ;
            DagOnSteroids dagOnSteroids = dags.getDagOnSteroids(thisDagEntry.getKey().toString());
            if ( dagOnSteroids != null ) {
                // One subscription is initialised per bus, and each bus is keyed by its Scope; the
                // messages of each are added to the dag's entry.
                for ( Entry<Scope, Bus<Dag.Node, Scope>> busEntry: dagOnSteroids.getBusEntries()) {
                    Collection<Entry<String, String>> result = garanceWrapper._initGaranceSubscription(dagOnSteroids, busEntry);
                    thisDagEntry.getValue().addAll(result);
                }
                // Properties are processed after every bus is subscribed, so the cleaning function
                // is installed last for this dag.
                thisDagEntry.getValue().addAll(_initProperties(dagOnSteroids));
            }            
        }
        else if ( arg instanceof Collection ) {
            // The argument is the caller's message collection and gets one (dag name, messages)
            // tuple per bus plus one for the properties. Example: two dags with one bus each add
            // four tuples, two under each dag name, even when the message lists are empty.
            Collection< Entry<String, Collection<Entry<String, String>>>> exceptions = (Collection< Entry<String, Collection<Entry<String, String>>>>) arg;
            Collection<DagOnSteroids> dagOnSteroidss = dags.getDagOnSteroidss();
            for ( DagOnSteroids dagOnSteroids: dagOnSteroidss) {
                for ( Entry<Scope, Bus<Dag.Node, Scope>> busEntry: dagOnSteroids.getBusEntries()) {
                    exceptions.add(tuple(
                            dagOnSteroids.getDag().getName(),
                            garanceWrapper._initGaranceSubscription(dagOnSteroids, busEntry)
                    ));
                }
                exceptions.add(tuple(
                        dagOnSteroids.getDag().getName(),
                        _initProperties(dagOnSteroids)
                ));
            }
        }
    }

    /**
     * Installs a node cleaning function on the dag built from its properties map and returns the
     * messages gathered on the way. A null map gives an empty list; type, name, url and token must
     * all be present or nothing is installed and the list comes back empty.
     */
    private Collection<Entry<String, String>> _initProperties(DagOnSteroids dagOnSteroids) {
        Map<String, String> properties = dagOnSteroids.getProperties();
        if ( properties == null ) {
            return Collections.emptyList();
        }
        Collection<Entry<String, String>> exceptions = Lists.newArrayList();
        try {
            String dagCleanerType            = properties.get("type");
            String dagCleanerName            = properties.get("name");
            String dagCleanerUrl             = properties.get("url");
            String dagCleanerToken           = properties.get("token");
            String dagCleanerAuthHeader      = properties.get("authorizationHeader");
            String dagCleanerCallbackHost    = properties.get("callbackHost");
            // Per-scope name templates, read from the wrapper rather than from the properties map
            // and handed only to the NodeCleanerJenkins cleaner.
            Map<Scope, String> dagCleanerNameTemplates = dagOnSteroids.getNameTemplates();           
            if ( dagOnSteroids == null || dagCleanerType == null || dagCleanerName == null || dagCleanerUrl == null || dagCleanerToken == null ) {
                return exceptions;
            }
            // Only the type values "jenkins" and "travis" install a function; any other value
            // leaves the dag without one and reports nothing.
            if ( dagCleanerType.equals("jenkins")) {
                // Absent params yields null; unparsable params add a message to exceptions and
                // yield an empty set, and the cleaner is still installed.
                Set<Entry<String, String>> dagCleanerParams = _getBuildParamsIfAny(properties.get("params"), exceptions);
                // Stays null when request is null; the NodeCleanerJenkins cleaner then receives no
                // callback URI.
                URI callback = null;
                if ( request != null ) {
                    String callbackURIAsString = request.getRequestURL().toString().replace(request.getRequestURI(), request.getContextPath());
                    UriBuilder uriBuilder = UriBuilder.fromUri(callbackURIAsString);
                    // An explicit non-blank callbackHost wins; otherwise a "localhost" server name
                    // is swapped for this machine's outward-facing address, since a localhost
                    // callback would point the receiving side back at itself. Any other host is
                    // kept as it came in the request.
                    if ( dagCleanerCallbackHost != null && !dagCleanerCallbackHost.trim().isEmpty() ) {
                        uriBuilder = uriBuilder.host(dagCleanerCallbackHost);
                    } else if ( request.getServerName().equals("localhost") ) {
                        // connecting a UDP socket sends nothing, it only picks the local address of the outgoing interface
                        try (final DatagramSocket socket = new DatagramSocket()) {
                            socket.connect(InetAddress.getByName("8.8.8.8"), 10002);
                            // After connect the socket reports the local address of the interface
                            // routing to that target; try-with-resources closes it whether or not
                            // this succeeds.
                            String ip = socket.getLocalAddress().getHostAddress();
                            uriBuilder = uriBuilder.host(ip);
                        }
                    }
                    callback = uriBuilder.build();
                }
                // The cleaner gets the dag name, endpoint, token, build params, optional
                // authorization header, scope name templates, the wrapper's bumper and the
                // callback; only the function it exposes is stored on the dag.
                dagOnSteroids.setCleaningFunction(
                        new NodeCleanerJenkins(
                                dagOnSteroids.getDag().getName(),
                                dagCleanerUrl,
                                dagCleanerToken,
                                dagCleanerParams,
                                dagCleanerAuthHeader,
                                dagCleanerNameTemplates,
                                dagOnSteroids.bumper,
                                callback
                        ).getCleaningFunction()
                );
            } else if ( dagCleanerType.equals("travis")) {
                // When urlProxy is set it replaces url as the endpoint; only the endpoint and
                // token are passed for this type.
                String dagCleanerUrlProxy  = properties.get("urlProxy");
                dagOnSteroids.setCleaningFunction(
                        new NodeCleanerTravis(
                                ( dagCleanerUrlProxy != null ) ? dagCleanerUrlProxy : dagCleanerUrl,
                                dagCleanerToken
                        ).getCleaningFunction()
                );
            }
        } catch (Exception e) {
            // Any failure while building or installing is turned into one message keyed by the
            // exception's simple class name, so the loops in update carry on with the next dag
            // instead of stopping.
            exceptions.add(tuple(e.getClass().getSimpleName(), e.getMessage()));
        }
        return exceptions;
    }
    
    /**
     * Parses the params property as JSON into a set of string entries with Jackson. Returns null
     * when the property is absent, the parsed set on success, and an empty set on an IOException,
     * after appending a message keyed by "params=" plus the raw text and holding the exception
     * name and message.
     */
    private Set<Entry<String, String>> _getBuildParamsIfAny(String dagCleanerParams, Collection<Entry<String, String>> exceptions) {
        if ( dagCleanerParams == null) {
            return null;
        }
        Set<Entry<String, String>> params = Collections.emptySet();
        final ObjectMapper objectMapper = new ObjectMapper();
        try {
            params = objectMapper.readValue(dagCleanerParams, new TypeReference<Set<Entry<String, String>>>(){});
        } catch (IOException e) {
            exceptions.add(tuple("params="+dagCleanerParams,e.getClass().getSimpleName()+" - "+e.getMessage()));
        }  
        return params;
    }

    // GET
    @GET @Path(_PING)
    @Produces(MediaType.TEXT_PLAIN)
    public String ping_GET_TEXT() {
        // Liveness probe: answers fixed text and touches no state.
        return "_pong_";
    }

    // POST
    @POST @Path(__DAGS+_RELOAD)
    @Produces(MediaType.APPLICATION_JSON)
    public Response dagReloadAll_POST() {
        // Reloads every dag and returns the per-dag (name, messages) collection with 200 as it is,
        // even when it holds load errors.
        Collection< Entry<String, Collection<Entry<String, String>>>> allExceptions = dags.loadDags();
        return Response.status(Response.Status.OK).entity(allExceptions).build();
    }

    @POST @Path(__DAGS+"{dag}"+_RELOAD_ME)
    @Produces(MediaType.APPLICATION_JSON)
    public Response dagReloadThis_POST(@PathParam("dag") String dagName) {
        // Called only for its 404 side effect, so an unknown dag name fails before any reload is
        // attempted.
        _getDag(dagName);

        Entry<String, Collection<Entry<String, String>>> thisDagLoadExceptions = dags.loadDag(dagName);
        // Any message for this dag means 500 with the whole entry as body; an empty list means 204
        // with no body.
        if ( thisDagLoadExceptions.getValue().size() > 0 ) {
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(thisDagLoadExceptions).build();
        }
        return Response.status(Response.Status.NO_CONTENT).build();
    }

    /**
     * Returns the names of dags with at least one node matching the criteria. A node name pattern,
     * or both key and value, must be given; otherwise the result is an empty list without touching
     * any dag.
     */
    @GET @Path(__DAGS+_SEARCH)
    @Consumes(MediaType.TEXT_PLAIN)
    @Produces(MediaType.APPLICATION_JSON)
    public List<String> dagSearch_GET(
        @QueryParam("node")  @DefaultValue("")     String nodeName,
        @QueryParam("key")   @DefaultValue("")     String key,
        @QueryParam("value") @DefaultValue("")     String value
    ) {
        if (nodeName.isEmpty() && ( key.isEmpty() || value.isEmpty() )) {
            return Collections.emptyList();
        }
        
        List<String> ret = new ArrayList<>();
        for(final Dag dag : dags.getDAGs()) {
            // Builds a jq expression per dag. Example: node=core, key=type, value=lib gives
            // .nodes[]| select(.name | test("core"))| select((.type // "") | test("lib")); the //
            // "" alternative turns a missing key into an empty string before test runs.
            String filter = ".nodes[]";
            if (!nodeName.isEmpty()) {
              filter += "| select(.name | test(\""+nodeName+"\"))";
            }
            if (!key.isEmpty() && !value.isEmpty()) {
              filter += "| select((."+key+" // \"\") | test(\""+value+"\"))";
            }
            try {
                // A dag is listed only when the filter yields a non-empty list; a jq error is
                // logged with the filter text and that dag is skipped instead of failing the whole
                // search.
                Object filtered = dag.filter(filter);
                if ( filtered instanceof List ) {
                    List<?> list = (List<?>) filtered;
                    if ( list.size() > 0 ) {
                        ret.add(dag.getName());
                    }
                }
            } catch (JsonQueryException e) {
                LOG.warn("Exception applying filter\"" + filter + "\" to dag /" + dag.getName() + ": " + e.getMessage());
            }
        }
        return ret;
    }

    /**
     * Runs the request body as a jq query against one dag. By default a one-element list result is
     * unwrapped to its element; returnSingleElementArray=true keeps the list, and lists of other
     * sizes or non-list results are returned as they are.
     */
    @POST @Path(__DAGS+"{dag}"+_FILTER)
    @Consumes(MediaType.TEXT_PLAIN)
    @Produces(MediaType.APPLICATION_JSON)
    public Response dagFilter_POST(
        String jsonQuery, 
        @PathParam("dag") String dagName,
        @QueryParam("returnSingleElementArray") @DefaultValue("false") Boolean returnSingleElementArray
    ) throws Exception {
        Dag dag = _getDag(dagName);
        if ( dag == null ) {
          throw new NotFoundException(
                  Response.status(Response.Status.NOT_FOUND).entity(
                          "dag /" + dagName + "/ not found"
                  ).build()
          );            
        }
        // Query errors are not caught here and leave the method under its throws clause.
        Object filtered = dag.filter(jsonQuery);
        if ( !returnSingleElementArray && filtered instanceof List) {
            List<?> list = (List<?>) filtered;
            if ( list.size() == 1 ) {
                filtered = list.get(0);
            }
        }
        return Response.ok().entity(filtered).build();
    }
    
    // GET

    @GET @Path(__DAGS)
    @Produces(MediaType.APPLICATION_JSON)
    public List<DagInfo> dagInfos_GET_JSON() throws IOException {
        // One DagInfo per loaded wrapper, in the order the registry yields them.
        return dags.getDagOnSteroidss().stream().map(d -> DagInfo.create(d)).collect(Collectors.toList());
    }
    
    // GET

    @GET @Path(__DAGS+"{dag}")
    @Produces(MediaType.APPLICATION_JSON)
    public Dag dag_GET_JSON(@PathParam("dag") String dagName) throws IOException {
        // Serialises the whole Dag; an unknown name gives 404 from _getDag.
        return _getDag(dagName);
    }

    // GET

    @GET @Path(__DAGS+"{dag}"+_INFO)
    @Produces(MediaType.APPLICATION_JSON)
    public DagInfo dagInfo_GET_JSON(@PathParam("dag") String dagName) throws Exception {
       // Passes a null sub-dag id, which _getDagInfo stores on the shared wrapper before building
       // the info, replacing any id set by an earlier view request.
       return _getDagInfo(dagName, null);
    }

    /**
     * Returns the current name/version pair of the dag's nodes, with true passed through to
     * getCurrents. _getDagOnSteroids already answers 404 for unknown names, so the 404 below is
     * reached only when the wrapper holds no Dag.
     */
    @GET @Path(__DAGS+"{dag}"+_CURR_VER)    
    @Produces(MediaType.APPLICATION_JSON)
    public Response dagCurrent_GET(@PathParam("dag") String dagName) throws Exception {
        DagOnSteroids dagOnSteroids = _getDagOnSteroids(dagName);
        if ( dagOnSteroids != null && dagOnSteroids.getDag() != null ) {
            Collection<NodeNameVersion> currents = dagOnSteroids.getCurrents(true);
            return Response.ok().entity(currents).build();
        }
        throw new NotFoundException(
                Response.status(Response.Status.NOT_FOUND).entity(
                        "dag /" + dagName + "/ not found"
                ).build()
        );            

    }

    /**
     * allowSnapshots defaults to true and goes to getNexts together with the same true flag as
     * dagCurrent_GET uses; the 404 rule is the same as there.
     */
    @GET @Path(__DAGS+"{dag}"+_NEXT_VER)
    @Produces(MediaType.APPLICATION_JSON)
    public Response dagNext_GET(
            @PathParam("dag") String dagName,
            @QueryParam("allowSnapshots") @DefaultValue("true") Boolean allowSnapshots
    ) throws Exception {
        DagOnSteroids dagOnSteroids = _getDagOnSteroids(dagName);
        if ( dagOnSteroids != null && dagOnSteroids.getDag() != null ) {
            Collection<NodeNameVersion> nexts = dagOnSteroids.getNexts(true, allowSnapshots);
            return Response.ok().entity(nexts).build();
        }
        throw new NotFoundException(
                Response.status(Response.Status.NOT_FOUND).entity(
                        "dag /" + dagName + "/ not found"
                ).build()
        );            
    }
    
    // GET
    
    @GET @Path(__DAGS+"{dag}"+__SUBS)
    @Produces(MediaType.APPLICATION_JSON)
    public Collection<Entry<String, SortedSet<String>>> dagSubs_GET(
        @PathParam("dag") String dagName
    ) throws Exception {
        // Lists the sub-dag ids registered on this dag, as entries of a string key and a sorted
        // set of strings.
        Dag dag = _getDag(dagName);
        if ( dag == null ) {
          throw new NotFoundException(
                  Response.status(Response.Status.NOT_FOUND).entity(
                          "dag /" + dagName + "/ not found"
                  ).build()
          );            
        }
        return dag.getSubDagIds();
    }
    
    // POST
    
    @POST @Path(__DAGS+"{dag}"+__SUBS)
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.TEXT_PLAIN)
    public String dagSub_POST(
        Set<String> nodeNames,
        @PathParam("dag") String dagName, 
        @QueryParam("with")                        SubDagIncludes includes, 
        @QueryParam("depth") @DefaultValue("0")    Integer depth
    ) throws Exception {
        // Registers a sub-dag from the posted node names and returns its id as plain text. The
        // names are widened through expandNodesNames when "with" is given or depth is non-zero;
        // with neither, exactly the posted names are registered.
        Dag dag = _getDag(dagName);
        if ( dag == null ) {
          throw new NotFoundException(
                  Response.status(Response.Status.NOT_FOUND).entity(
                          "dag /" + dagName + "/ not found"
                  ).build()
          );            
        }
        if ( includes != null || depth != 0 ) {
            nodeNames = dag.expandNodesNames(nodeNames, includes, depth);
        }
        return dag.registerSubDag(nodeNames);
    }
    
    // GET
    
    @GET @Path( __DAGS+"{dag}"+__SUBS+"{sub}")
    @Produces(MediaType.APPLICATION_JSON)
    public Dag dagSub_GET_JSON(
        @PathParam("dag") String dagName, 
        @PathParam("sub") String subDagKey, 
        @QueryParam("with")                        SubDagIncludes includes, 
        @QueryParam("depth") @DefaultValue("0")    Integer depth
    ) throws Exception {
        // Returns a registered sub-dag, 404 with a JSON error when the dag or sub key is unknown.
        Dag dag = _getDag(dagName);
        if ( dag == null ) {
          throw new NotFoundException(
                  Response.status(Response.Status.NOT_FOUND).entity(
                          Error.error( "dag [" + dagName + "] not found" )
                  ).build()
          );            
        }
        
        Dag subdag = dag.getSubDag(subDagKey);
        if ( subdag == null ) {
            throw new NotFoundException(
                    Response.status(Response.Status.NOT_FOUND).entity(
                            Error.error( "dag > sub [" + dagName + " > " + subDagKey + "] not found" )
                    ).build()
            );            
        }
        // Expansion runs only when "with" is given and depth is non-zero; the expanded name set is
        // registered through registerSubDag and the Dag stored under the returned id is sent
        // instead of the original sub-dag.
        if (includes != null && depth != 0) {
            Set<String> expandedNodesNames = dag.expandNodesNames(
                    subdag.getNodes().stream().map(n -> n.getName()).collect(Collectors.toSet()), 
                    includes,
                    depth
            );

            String subDagId = dag.registerSubDag(expandedNodesNames);
            return dag.getSubDag(subDagId);
        }
        return subdag;
    }
    
    // POST
    
    @POST @Path( __DAGS+"{dag}"+__SUBS+"{sub}"+__DESCRIPTION+"{description}")
    @Produces(MediaType.TEXT_PLAIN)
    public String dagSubSave_POST_TEXT(
        @PathParam("dag") String           dagName, 
        @PathParam("sub") String           subDagKey, 
        @PathParam("description") String  description
    ) throws Exception {
        // Both the dag and the sub-dag must exist, else 404; the sub-dag is then persisted through
        // Dags.saveSub under the given description and the written path is returned as text.
        Dag dag = _getDag(dagName);
        if ( dag == null ) {
          throw new NotFoundException(
                  Response.status(Response.Status.NOT_FOUND).entity(
                          Error.error( "dag [" + dagName + "] not found" )
                  ).build()
          );            
        }
        Dag subdag = dag.getSubDag(subDagKey);
        if ( subdag == null ) {
            throw new NotFoundException(
                    Response.status(Response.Status.NOT_FOUND).entity(
                            Error.error( "dag > sub [" + dagName + " > " + subDagKey + "] not found" )
                    ).build()
            );            
        }
        java.nio.file.Path path = dags.saveSub(dag, subDagKey, description);
        return path.toString();
    }
    
    // DELETE
    
    @DELETE @Path(__DAGS+"{dag}"+__SUBS+"{sub}")
    public void dagSub_DELETE(
            @PathParam("dag") String dagName, 
            @PathParam("sub") String subDagKey
    ) throws Exception {
        // Removes a registered sub-dag; a null id back from unregisterSubDag is reported as 404,
        // and on success the void method gives JAX-RS's empty 204 reply.
        Dag dag = _getDag(dagName);
        if ( dag == null ) {
          throw new NotFoundException(
                  Response.status(Response.Status.NOT_FOUND).entity(
                          Error.error( "dag [" + dagName + "] not found" )
                  ).build()
          );            
        }
        
        String unregisteredId = dag.unregisterSubDag(subDagKey);
        if ( unregisteredId == null ) {
            throw new NotFoundException(
                    Response.status(Response.Status.NOT_FOUND).entity(
                            Error.error( "subgraph [" + subDagKey + "] for dag [" + dagName + "] not found" )
                    ).build()
            );            
        }
    }
    
    // GET

    @GET @Path(__DAGS+"{dag}"+_ISOMORPH+"/{otherDag}")
    @Produces(MediaType.APPLICATION_JSON)
    public Collection<List<Pair<Dag.Node, Dag.Node>>> isomorph_GET_JSON(
            @PathParam("dag") String dagName, 
            @PathParam("otherDag") String otherDagName
    ) throws Exception {
        // Both names go through _getDag, so either being unknown gives 404; the result of
        // getIsomorphism is returned as lists of node pairs, the first of each pair from dag and
        // the second from other.
        Dag dag      = _getDag(dagName);
        Dag other    = _getDag(otherDagName);
        return dag.getIsomorphism(other);
    }

    // GET

    @GET @Path(__DAGS+"{dag}"+_TOPOLOGICAL)
    @Produces(MediaType.APPLICATION_JSON)
    public List<String> topological_GET_JSON(
             @PathParam("dag") String dagName, 
             @QueryParam("type") @DefaultValue("ID") TopologicalReturnType type
    ) throws Exception {
        // Walks the dag's topological order through the chosen transform; Guava's
        // Iterators.transform is lazy, and Lists.newArrayList drains it into the returned list.
        Dag dag      = _getDag(dagName);
        
        Iterator<Node> topologicalOrderIterator = dag.getTopologicalOrderIterator();
        
        Function<Node, String> transform;
        
        // null falls back to ID, the same as the query parameter's default.
        if ( type==null || type.equals(TopologicalReturnType.ID) ) {
            transform = n -> n.getId();
        }
        else if ( type.equals(TopologicalReturnType.NAME) ) {
            transform = n -> n.getName();
        }
        else if ( type.equals(TopologicalReturnType.GAV) ) {
            // Keeps the whole gucrid only when it has a non-empty second colon-separated part,
            // otherwise the node id. Example: "g:a:1.0" returns "g:a:1.0", while "g" (one part) or
            // "g::1.0" (empty second part) returns the id, as does a node with no value or an
            // empty gucrid.
            transform = node -> {
                Dag.NodeValue value = node.getValue();
                if ( value==null ) {
                    return node.getId();
                }
                String gucrid = value.getGucrid();
                if (null == gucrid || gucrid.length() == 0) {
                    return node.getId();
                }
                Iterable<String> split = Splitter.on(':').split(gucrid);
                Iterator<String> iterator = split.iterator();
                if ( ! iterator.hasNext() ) {
                    return node.getId();
                }
                String groupId = iterator.next();
                if ( ! iterator.hasNext() ) {
                    return node.getId();
                }
                String artifactId = iterator.next();
                if ( null == artifactId || artifactId.toString().length() == 0) {
                    return node.getId();
                }
                return gucrid;

            };
        }
        else {
            // Reached only by an enum constant with no branch above; each of the three current
            // constants has one.
            throw new InvalidParameterException("invalid parameter 'type' ('"+type+"') in query string. must be one of " + TopologicalReturnType.values() + "; when not type parameter is given, type='" + TopologicalReturnType.ID + "' is the default.");
        }
            
        return Lists.newArrayList(Iterators.transform(topologicalOrderIterator, transform));
    }

    /**
     * Returns the journal of one bus's cleaner as plain text, with {bus} converted to a Scope by
     * JAX-RS. A missing dag gives 404 whose body is the bare message, since valueOf with
     * TEXT_PLAIN returns the string.
     */
    @GET @Path(
          __DAGS + "{dag}" + 
          __BUSES+"{bus}"+_JOURNAL    
    )
    @Produces(MediaType.TEXT_PLAIN)
    public String dagBusJournal_GET_TEXT_PLAIN(
            @PathParam("dag")         String  dagName,
            @PathParam("bus")         Scope   scope
    ) throws Exception {
        DagOnSteroids dagOnSteroids = dags.getDagOnSteroids(dagName);
        if ( dagOnSteroids==null ) {
            throw new NotFoundException(
                    Response.status(Response.Status.NOT_FOUND).entity(
                            Error.error("dag [" + dagName + "] not found").valueOf(MediaType.TEXT_PLAIN_TYPE)
                    ).build()
            );            
        }
        return dagOnSteroids.getDagCleaner(scope).getJournalAsString();
    }

    @DELETE @Path(__DAGS+"{dag}"+__BUSES+"{bus}")
    @Produces(MediaType.APPLICATION_JSON)
    public Response dagBus_DELETE(
            @PathParam("dag")         String dagName, 
            @PathParam("bus")         Scope  scope
    ) throws Exception {
        // The bus-wide cancel is the sub-dag variant with a null sub key.
        return dagBusSub_DELETE(dagName,  scope, null);
    }
    
    @DELETE @Path(__DAGS+"{dag}"+__BUSES+"{bus}"+__SUBS+"{sub}")
    @Produces(MediaType.APPLICATION_JSON)
    public Response dagBusSub_DELETE(
            @PathParam("dag")         String      dagName, 
            @PathParam("bus")         Scope       scope, 
            @PathParam("sub")         String      subDagKey
    ) throws Exception {

        // Cancels a running cleaning of the scope's cleaner and answers 200 with a message body in
        // every outcome: cancelled, still running after cancel, or not running at all.
        DagOnSteroids           dagOnSteroids = _getDagOnSteroids(dagName);
        DagCleaner              dagCleaner    = dagOnSteroids.getDagCleaner(scope);
        
        String info = null;
        State state = dagCleaner.getState(); 
        if ( null != state && state.equals(DagOnSteroids.State.RUNNING) ) {
            dagCleaner.cancel();
            // State is read again after cancel so the message tells whether the cleaner really
            // left RUNNING; any state other than RUNNING counts as cancelled.
            if ( !dagCleaner.getState().equals(DagOnSteroids.State.RUNNING) ) {
                info = "cleaning cancelled (nb. node cleanings already ordered or currently running will continue until completion)";
            } else {
                info = "oooops, seems that cleaning could not be cancelled ... maybe retry ?";
            }
        } else {
            info = "cleaning not running, nothing to cancel";
        }
        
        
        return Response.ok(Message.message(info)).build();
    }

    @GET @Path(__DAGS+"{dag}"+__BUSES+"{bus}")
    @Produces(MediaType.TEXT_PLAIN)
    public Response dagBus_GET(
            @PathParam("dag")         String dagName, 
            @PathParam("bus")         Scope scope
    ) throws Exception {
        
        // Any exception while getting the cleaner or its state becomes a 500 carrying the
        // exception message in an Error body; a null state is sent as the text "null".
        int httpStatus              = Response.Status.INTERNAL_SERVER_ERROR.getStatusCode();
        State state                 = null;
        DagOnSteroids           dagOnSteroids = _getDagOnSteroids(dagName);
        try {
            DagCleaner dagCleaner = dagOnSteroids.getDagCleaner(scope);
            state = dagCleaner.getState();
        } catch (Exception e) {
            throw new WebApplicationException(
                    Response.status(httpStatus).entity(
                            Error.error(e.getMessage())
                    ).build()
            );
        }

        return  Response.ok().entity(state == null ? "null" : state.toString()).build();
    }

    // PATCH PUT
    
    // PUT
    
    @PUT @Path(__DAGS+"{dag}"+__BUSES+"{bus}")
    @Produces(MediaType.APPLICATION_JSON)
    public Response dagBus_PUT(
            @PathParam("dag")         String dagName, 
            @PathParam("bus")         Scope scope
    ) throws Exception {
        // Starts cleaning of the whole bus scope by passing a null sub key.
        return  privateDagBusPut(dagName, scope, null);
    }

    // PATCH
    
    @PATCH @Deprecated @Path(__DAGS+"{dag}"+__BUSES+"{bus}")
    @Produces(MediaType.APPLICATION_JSON)
    public Response dagBus_PATCH(
            @PathParam("dag")         String dagName, 
            @PathParam("bus")         Scope scope
    ) throws Exception {
        // Deprecated PATCH alias with the same behaviour as dagBus_PUT.
        return  privateDagBusPut(dagName, scope, null);
    }

    // PUT
    
    @PUT @Path(__DAGS+"{dag}"+__BUSES+"{bus}"+__SUBS+"{sub}")
    @Produces(MediaType.APPLICATION_JSON)
    public Response dagBusSub_PUT(
        @PathParam("dag")  String dagName, 
        @PathParam("bus")  Scope  scope, 
        @PathParam("sub")  String subDagKey
    ) throws Exception {
        // Starts cleaning restricted to the given sub-dag of the bus scope.
        return privateDagBusPut(dagName, scope, subDagKey);
    }

    // PATCH
    
    @PATCH @Deprecated @Path(__DAGS+"{dag}"+__BUSES+"{bus}"+__SUBS+"{sub}")
    @Produces(MediaType.APPLICATION_JSON)
    public Response dagBusSub_PATCH(
        @PathParam("dag")  String dagName, 
        @PathParam("bus")  Scope  scope, 
        @PathParam("sub")  String subDagKey
    ) throws Exception {
        // Deprecated PATCH alias with the same behaviour as dagBusSub_PUT.
        return privateDagBusPut(dagName, scope, subDagKey);
    }
    
    // PUT
    
    private Response privateDagBusPut(
            String   dagName, 
            Scope    scope,
            String   subDagKey
    ) {
        
        // Shared body of the four bus PUT and PATCH endpoints, handing subDagKey (null for
        // bus-wide) to cleanSubDag of the scope's cleaner. Failures inside the try, including a
        // missing cleaner, become 500 with the exception message.
        DagOnSteroids       dagOnSteroids = _getDagOnSteroids(dagName);
        
        try {
            DagCleaner dagCleaner = dagOnSteroids.getDagCleaner(scope);
            dagCleaner.cleanSubDag(subDagKey);
        } catch (Exception e) {
            throw new WebApplicationException(
                    Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(
                            Error.error(e.getMessage())
                    ).build()
            );
        }
    
        // created() sets a Location header from the relative URI "journal", and the status is then
        // replaced by 202 Accepted while the header is kept.
        return Response.created(URI.create("journal")).status(Response.Status.ACCEPTED).build();
    }
    
    // GET
    
    @GET @Path(__DAGS+"{dag}"+__NODES)
    @Produces(MediaType.APPLICATION_JSON)
    public Collection<Node> dagNodes_GET_JSON(@PathParam("dag") String dagName) throws Exception {
        // Every node of the dag, serialised as the Dag holds them.
        Dag dag = _getDag(dagName);
        return dag.getNodes();
    }

    // GET
    
    @GET @Path(__DAGS+"{dag}"+__NODES+"{node}")
    @Produces(MediaType.APPLICATION_JSON)
    public Node dagNode_GET_JSON(
        @PathParam("dag") String dagName, 
        @PathParam("node") String node
    ) throws Exception {
        // Fails with 404 for an unknown node and 501 when several nodes share the name.
        return _getDagAndNodeByName(dagName, node).node ;
    }

    // GET

    @GET @Path(__DAGS+"{dag}"+__NODES+"{node}"+__VERSIONS+"current")
    @Produces(MediaType.APPLICATION_JSON)
    public String dagNodeCurrentVersion_GET_JSON(
        @PathParam("dag") String dagName, 
        @PathParam("node") String node
    ) throws Exception {
        // false is passed through to getCurrent, and only the version field of the resulting pair
        // is returned.
        DagOnSteroidsAndNode dagOnSteroidsAndNode = _getDagOnSteroidsAndNodeByName(dagName, node);
        NodeNameVersion current = dagOnSteroidsAndNode.dagOnSteroids.getCurrent(dagOnSteroidsAndNode.node, false);
        return current.version;
    }

    // GET

    @GET @Path(__DAGS+"{dag}"+__NODES+"{node}"+__VERSIONS+"next")
    @Produces(MediaType.APPLICATION_JSON)
    public String dagNodeNextVersions_GET_JSON(
        @PathParam("dag") String dagName, 
        @PathParam("node") String node,
        @QueryParam("allowSnapshots") @DefaultValue("true") Boolean allowSnapshots
    ) throws Exception {
        // allowSnapshots is passed through, with false for the other two flags of getNext; only
        // the version field of the result is returned.
        DagOnSteroidsAndNode dagOnSteroidsAndNode = _getDagOnSteroidsAndNodeByName(dagName, node);
        NodeNameVersion next = dagOnSteroidsAndNode.dagOnSteroids.getNext(dagOnSteroidsAndNode.node, false, allowSnapshots, false);
        return next.version;
    }

    // GET
    
    @GET @Path(__DAGS+"{dag}"+__BUSES+"{bus}"+__NODES+"{node}"+__STATES)
    @Produces(MediaType.APPLICATION_JSON)
    public NodeState dagBusNodeState_GET_JSON(
        @PathParam("dag")  String dagName, 
        @PathParam("bus")  Scope  scope, 
        @PathParam("node") String nodeName
    ) throws Exception {
        // Resolves dag and node separately, then asks the scope's cleaner for that node's cleaner
        // and returns its state.
        DagOnSteroids       dagOnSteroids = _getDagOnSteroids(dagName);
        Node node = dagNode_GET_JSON(dagName, nodeName);
        return dagOnSteroids.getDagCleaner(scope).getNodeCleaner(node).getState();
    }
    
    // PATCH
    
    @PATCH @Deprecated @Path(__DAGS+"{dag}"+__BUSES+"{bus}"+__NODES+"{node}")
    @Produces(MediaType.APPLICATION_JSON)
    public Response dagBusNode_PATCH(
            @PathParam("dag")         String              dagName, 
            @PathParam("bus")         Scope               scope,
            @PathParam("node")        String              nodeName,
            @QueryParam("skipRelease") @DefaultValue("false") Boolean              skipRelease
    ) throws Exception {
        // Deprecated PATCH alias with the same behaviour as dagBusNode_PUT.
        return dagBusNode_PUT(dagName, scope, nodeName, skipRelease);
    }
    
    // PUT

    @PUT @Path(__DAGS+"{dag}"+__BUSES+"{bus}"+__NODES+"{node}")
    @Produces(MediaType.APPLICATION_JSON)
    public Response dagBusNode_PUT(
            @PathParam("dag")         String              dagName, 
            @PathParam("bus")         Scope               scope,
            @PathParam("node")        String              nodeName,
            @QueryParam("skipRelease") @DefaultValue("false") Boolean              skipRelease
    ) throws Exception {
        // Orders cleaning of one node and announces the outcome on the bus: CLEAN_ORDER_OK with
        // 202 when the result is non-null and true, otherwise CLEAN_ORDER_ERROR with 500 and the
        // result, possibly null, as body. skipRelease defaults to false.
        DagAndNode              dagAndNode    = _getDagAndNodeByName(dagName,nodeName);
        DagOnSteroids           dagOnSteroids = _getDagOnSteroids(dagName);
        DagCleaner              dagCleaner    = dagOnSteroids.getDagCleaner(scope);
        
        // The bus is read before clean runs; if it is null, clean still runs and _sendBusEvent
        // then throws "no bus".
        Bus<Node, Scope>        bus           = dagCleaner.getBus();
        
        NodeCleaningResult cleanResult        = dagOnSteroids.clean(scope, dagAndNode.node, skipRelease);
        
        if ( cleanResult != null && cleanResult.asBoolean() ) {
            _sendBusEvent(bus, BusEvent.Type.CLEAN_ORDER_OK, dagAndNode.node);
            return Response.accepted().build();
        } else {
            _sendBusEvent(bus, BusEvent.Type.CLEAN_ORDER_ERROR, dagAndNode.node);
            return Response.serverError().entity(cleanResult).build();
        }
        
    }
    
    

    // GET
    
    @GET @Path(__DAGS+"{dag}"+_RULES)
    @Produces(MediaType.APPLICATION_XML)
    public Response dagBusNodeRules_GET_XML(
            @PathParam("dag") String dagkey,
            @QueryParam("withArtifact") @DefaultValue("false") boolean withArtifact
    ) throws Exception {

        // Builds a versions ruleset XML that ignores major upgrades: for each node whose gucrid
        // yields group, artifact and semantic version, versions starting with a digit above the
        // current major up to 9 are ignored. Example: major 3 gives the digits "456789" and the
        // regex ^[456789]\..*; a major of 9 or more leaves the brackets empty.
        Dag dag = _getDag(dagkey);
        StringBuilder entity = new StringBuilder();
        entity.append(
                "<ruleset comparisonMethod=\"maven\"\n"+
                "         xmlns=\"http://mojo.codehaus.org/versions-maven-plugin/rule/2.0.0\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"\n"+
                "         xsi:schemaLocation=\"http://mojo.codehaus.org/versions-maven-plugin/rule/2.0.0 http://mojo.codehaus.org/versions-maven-plugin/xsd/rule-2.0.0.xsd\">\n"+
                "  <rules>\n" 
        );

        ///////////////
        
        for ( Dag.Node node : dag.getNodes() ) {
            // A node without a value passes a null string to Gucrid.create; a null Gucrid is
            // handled like an unparsable one and yields an XML comment instead of a rule.
            String     gucridAsString = node.getValue() == null ? null : node.getValue().getGucrid();
            Dag.Gucrid gucrid = Dag.Gucrid.create(gucridAsString);
            if ( gucrid == null || !gucrid.getGroupId().isPresent() || !gucrid.getArtifactId().isPresent() || !gucrid.getSemanticVersion().isPresent()) {
                entity.append("    <!-- cannot parse groupId or artifactId or semantic version from gucrid=["+gucridAsString+"] -->");
            } else {
                StringBuilder forbiddenVersions = new StringBuilder();
                int major = gucrid.getSemanticVersion().get().getMajor();
                for ( int i=major+1; i < 10; i++) {
                    forbiddenVersions.append(String.valueOf(i));
                }
                entity  .append("    <rule groupId=\"")
                        .append(gucrid.getGroupId().get())
                        .append("\"");
                // By default a rule covers the whole group; withArtifact narrows it to the node's
                // artifact.
                if ( withArtifact ) {
                    entity  .append(" artifactId=\"")
                            .append(gucrid.getArtifactId().get())
                            .append("\" ");
                }
                entity   .append(      " comparisonMethod=\"maven\">\n"+
                                "      <ignoreVersions>\n"+
                                "        <ignoreVersion type=\"regex\">^["+forbiddenVersions.toString()+"]\\..*</ignoreVersion>\n"+
                                "      </ignoreVersions>\n"+
                                "    </rule>\n"+
                                "    ");
            }
        }

        ///////////////
        
        entity.append(
                "  </rules>\n" + 
                "</ruleset>"
        );
        
        return Response.status(Response.Status.OK).entity(entity.toString()).build();
    }
    
    /**
     * Receives a progress event for one node, with the cleaner id as plain-text body.
     * CLEAN_STARTED stores a non-empty id on the node cleaner; CLEAN_OK, CLEAN_ERROR and
     * CLEAN_ABORTED clear it; other types leave it unchanged. Each event is then sent to the
     * scope's bus with the node, and the reply is 200.
     */
    @PUT @Path(__DAGS+"{dag}"+__BUSES+"{bus}"+__NODES+"{node}"+__EVENTS+"{event}")
    @Consumes(MediaType.TEXT_PLAIN)
    @Produces(MediaType.APPLICATION_JSON)
    public Response dagBusNodeEvent_PUT(
            /* body */      String              cleanerId,
            @PathParam("dag")         String              dagName, 
            @PathParam("bus")         Scope               scope,
            @PathParam("node")        String              nodeName,
            @PathParam("event")       BusEvent.Type   eventType
        ) {

        DagOnSteroids       dagOnSteroids = _getDagOnSteroids(dagName);
        DagCleaner          dagCleaner    = dagOnSteroids.getDagCleaner(scope);
        
        Bus<Node, Scope>    bus           = dagCleaner.getBus();
        
        DagAndNode          dagAndNode    = _getDagAndNodeByName(dagName,nodeName);
        NodeCleaner         nodeCleaner   = dagCleaner.getNodeCleaner(dagAndNode.node);
    
        // The id is updated before _sendBusEvent, so the node cleaner already holds it when the
        // event goes out.
        if ( eventType.equals(BusEvent.Type.CLEAN_STARTED) ) {
             if ( cleanerId != null && cleanerId.length() > 0 ) {
                 nodeCleaner.setId(cleanerId);
             }
         }
         else if (  
                      eventType.equals(BusEvent.Type.CLEAN_OK)
                   || eventType.equals(BusEvent.Type.CLEAN_ERROR)
                   || eventType.equals(BusEvent.Type.CLEAN_ABORTED)
         ) {
             nodeCleaner.setId(null);
        }
        
        _sendBusEvent(bus, eventType, dagAndNode.node);
        
        return Response.status(Response.Status.OK).build();
    }
    
    @PATCH @Deprecated @Path(__DAGS+"{dag}"+__BUSES+"{bus}"+__NODES+"{node}"+__EVENTS+"{event}")
    @Consumes(MediaType.TEXT_PLAIN)
    @Produces(MediaType.APPLICATION_JSON)
    public Response dagBusNodeEvent_PATCH(
            /* body */      String              cleanerId,
            @PathParam("dag")         String              dagName, 
            @PathParam("bus")         Scope               scope,
            @PathParam("node")        String              nodeName,
            @PathParam("event")       BusEvent.Type   eventType
        ) {
        // Deprecated PATCH alias with the same behaviour as dagBusNodeEvent_PUT.
        return dagBusNodeEvent_PUT(cleanerId, dagName, scope, nodeName, eventType);
    }

    
    // PATCH
    
    @PATCH @Deprecated @Path(__DAGS+"{dag}"+__BUSES+"{bus}"+__NODES+"{node}"+__STATES+"{state}")
    @Produces(MediaType.APPLICATION_JSON)
    public Response dagBusNodeState_PATCH_JSON(
        @PathParam("dag")   String     dagName, 
        @PathParam("bus")   Scope      scope, 
        @PathParam("node")  String     nodeName, 
        @PathParam("state") NodeState  newState
    ) throws Exception {
        // Deprecated PATCH alias with the same behaviour as dagBusNodeState_PUT_JSON.
        return dagBusNodeState_PUT_JSON(dagName,scope,nodeName,newState);
    }
    

    // PUT
    
    @PUT @Path(__DAGS+"{dag}"+__BUSES+"{bus}"+__NODES+"{node}"+__STATES+"{state}")
    @Produces(MediaType.APPLICATION_JSON)
    public Response dagBusNodeState_PUT_JSON(
            @PathParam("dag")   String     dagkey, 
            @PathParam("bus")   Scope      scope, 
            @PathParam("node")  String     nodename, 
            @PathParam("state") NodeState  newState
    ) throws Exception {
        // Forces a node cleaner's state from the path. An unchanged state gives 304; otherwise the
        // state is stored, STATE_CHANGE_HACK is sent to the bus with the node, and 200 returned.
        // Any exception, lookup 404s included, is logged with its message and rethrown as is, so
        // JAX-RS still maps it to its response.
        try {
            DagOnSteroids         dagOnSteroids   = _getDagOnSteroids(dagkey);
            DagCleaner            dagCleaner      = dagOnSteroids.getDagCleaner(scope);
            
            Bus<Node, Scope>      bus             = dagCleaner.getBus();
            
            Node             node           = dagNode_GET_JSON(dagkey, nodename);
            NodeCleaner      nodeCleaner    = dagCleaner.getNodeCleaner(node);
            
            NodeState        currentState   = nodeCleaner.getState();
            
            // && binds tighter than ||, so this reads (both null) or (both non-null and equal);
            // one null and one set falls through to the update.
            if ( currentState == null && newState == null || currentState != null && newState != null && newState.equals(currentState)) {
                return Response.status(Response.Status.NOT_MODIFIED).build() ;
            }
            nodeCleaner.setState(newState);
            _sendBusEvent(bus, BusEvent.Type.STATE_CHANGE_HACK, node);
            return Response.status(Response.Status.OK).build() ;
            
        } catch (Exception e) {
            LOG.error("[dagr {}] exception /{}/ logged and re-thrown", SIMPLENAME, e.getMessage());
            throw e;
        }
    }
    
    // =========================================================================
    // HTTP GET views a HTML
    // =========================================================================

    @GET @Path(_VIEWS+__DAGS)
    @Produces(MediaType.TEXT_HTML)
    public Viewable dagList_GET_HTML() throws IOException {
        // Renders the dag list page with no model object.
        return new Viewable("/WEB-INF/dagr/dag-list");
    }

    @GET @Path(_VIEWS+__DAGS+"{dag}")
    @Produces(MediaType.TEXT_HTML)
    public Viewable dag_GET_HTML(@PathParam("dag") String dagName) {
        // The whole-dag view is the sub-dag view with a null sub key.
        return dagSub_GET_HTML(dagName, null);
    }

    @GET @Path(_VIEWS+__DAGS+"{dag}"+__SUBS+"{sub}")
    @Produces(MediaType.TEXT_HTML)
    public Viewable dagSub_GET_HTML(@PathParam("dag") String dagName, @PathParam("sub") String subkey) {
        // Renders the dag template with a one-item model, plus a warning when a sub key was asked
        // for but the built info carries no sub-dag id. An unknown dag is caught and rendered in
        // the same template with an empty list, a warning and the exception instead of an error
        // response.
        try {
            DagInfo info = _getDagInfo(dagName, subkey);
            String warning = null;
            // A null or empty subkey never warns, matching the whole-dag call from dag_GET_HTML.
            if ( subkey != null && !subkey.isEmpty() && info.getSubDagId() == null) {
                warning = "sub \"" + subkey + "\" not found in dag \"" + dagName + "\"";
            }
            return new Viewable("/WEB-INF/dagr/dag", new Model(Arrays.asList(info), warning, null));
        } catch (NotFoundException e) {
            return new Viewable("/WEB-INF/dagr/dag", new Model(null, "dag \"" + dagName + "\" not found", e) );
        }
    }

    // =========================================================================
    // LOW LEVEL GETERS
    // =========================================================================
    
    private Dag _getDag(String dagkey) throws NotFoundException {
        // Only the first element returned by parseName selects the dag, while the error message
        // shows the key as given.
        String[] both = DagOnSteroids.parseName(dagkey);
        
        Dag dag = dags.getDAG(both[0]);

        if ( dag == null ) {
          throw new NotFoundException(
                  Response.status(Response.Status.NOT_FOUND).entity(
                          Error
                          .error( "dag [" + dagkey + "] not found" )
                          .valueOf(MediaType.APPLICATION_JSON_TYPE)               
                  ).build()
          );
        }
        return dag;
    }

    /**
     * The sub-dag id is stored on the DagOnSteroids first, and DagInfo.create then builds the info
     * from that wrapper; a null info becomes 404 with a JSON error body.
     */
    private DagInfo _getDagInfo(String dagkey, String subDagId) throws NotFoundException {
        DagOnSteroids dagOnSteroids = _getDagOnSteroids(dagkey);
        dagOnSteroids.setSubDagId(subDagId);
        DagInfo info = DagInfo.create(dagOnSteroids);
        if ( info == null ) {
            throw new NotFoundException(
                    Response.status(Response.Status.NOT_FOUND).entity(
                            Error.error( "info for dag [" + dagkey + "] not found" )
                            .valueOf(MediaType.APPLICATION_JSON_TYPE)                   
                    ).build()
            );
        }
        return info;
    }

    private DagOnSteroids _getDagOnSteroids(String dagkey) throws NotFoundException {
        // The full key is passed to the registry here, unlike _getDag, which looks up only the
        // first part from parseName.
        DagOnSteroids dagOnSteroids = dags.getDagOnSteroids(dagkey);
        if ( dagOnSteroids == null ) {
            throw new NotFoundException(
                    Response.status(Response.Status.NOT_FOUND).entity(
                            Error.error( "dag [" + dagkey + "] not found" )
                            .valueOf(MediaType.APPLICATION_JSON_TYPE)               
                    ).build()
            );
        }
        return dagOnSteroids;
    }

    /**
     * Resolves a node by name: no match gives 404 with a JSON error, several matches give 501 with
     * a plain-text message, and a single match is returned with its dag.
     */
    private DagAndNode _getDagAndNodeByName(String dagkey, String nodeName) throws NotFoundException {
        Dag dag = _getDag(dagkey);
        Collection<Node> nodes = dag.getNodesFromName(nodeName);
        if ( nodes.size() == 0 ) {
            throw new NotFoundException(
                    Response.status(Response.Status.NOT_FOUND).entity(
                            Error.error("dag [" + dagkey + "] node ["+nodeName+"] not found")
                                 .valueOf(MediaType.APPLICATION_JSON_TYPE)                   
                    ).build()
            );
        }
        if ( nodes.size() > 1 ) {
            throw new WebApplicationException(
                    Response.status(Response.Status.NOT_IMPLEMENTED).entity(
                            "application error. Found multiple nodes with the same name ["+nodeName+"] in dag ["+dagkey+"]. This is not supported"
                    ).build()
            );
        }
        return DagAndNode.dagAndNode(dag, nodes.stream().findFirst().get());
    }
    
    /**
     * Same rules as _getDagAndNodeByName, but searches the Dag held by the wrapper found with the
     * full key.
     */
    private DagOnSteroidsAndNode _getDagOnSteroidsAndNodeByName(String dagkey, String nodeName) throws NotFoundException {
        DagOnSteroids dagOnSteroids = _getDagOnSteroids(dagkey);
        Collection<Node> nodes = dagOnSteroids.getDag().getNodesFromName(nodeName);
        if ( nodes.size() == 0 ) {
            throw new NotFoundException(
                    Response.status(Response.Status.NOT_FOUND).entity(
                            Error.error("dag [" + dagkey + "] node ["+nodeName+"] not found")
                                 .valueOf(MediaType.APPLICATION_JSON_TYPE)                   
                    ).build()
            );
        }
        if ( nodes.size() > 1 ) {
            throw new WebApplicationException(
                    Response.status(Response.Status.NOT_IMPLEMENTED).entity(
                            "application error. Found multiple nodes with the same name ["+nodeName+"] in dag ["+dagkey+"]. This is not supported"
                    ).build()
            );
        }
        return DagOnSteroidsAndNode.dagOnSteroidsAndNode(dagOnSteroids, nodes.stream().findFirst().get());
    }
    
    // =========================================================================
    // HELPERS
    // =========================================================================
    
    private void _sendBusEvent(Bus<Dag.Node, Scope> bus, BusEvent.Type eventType, Dag.Node node) {
        // A missing bus raises an exception instead of skipping the event.
        if ( bus==null ) {
            throw new RuntimeException("no bus");
        }
        // A null node is sent as an empty list, any other as a one-element list; the debug log
        // shows the empty-set sign for a null node.
        List<Dag.Node> listOfNodes;
        if ( node == null ) {
            listOfNodes = Collections.emptyList();
        }
        else {
            listOfNodes = Collections.singletonList(node);
        }
        LOG.debug("[dagr {}] sending event {}, node='{}' to the bus", SIMPLENAME, eventType, node == null?"\u2205": node.getName());
        // The request URI is the third argument of send, so this helper is only usable while a
        // request is being served.
        bus.send(eventType, listOfNodes, request.getRequestURI().toString());
    }
    
    /**
     * Immutable name/value pair for the per-dag message lists; calling setValue on it throws
     * UnsupportedOperationException.
     */
    static <T> Entry<String, T> tuple(String a, T b) { return new AbstractMap.SimpleImmutableEntry<>(a,b); }

    
}
