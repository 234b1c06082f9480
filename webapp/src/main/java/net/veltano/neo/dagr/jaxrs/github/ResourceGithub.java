/*
 * Handles a GitHub webhook POST and acts only on "push" events, which is also the default when the
 * event header is absent. The JSON body gives the repository's full name and the ref, which
 * becomes the branch once its "refs/heads/" prefix is stripped. nodes scans every dag for nodes
 * whose scm path and branch match. For each dag with matches, a SMUDGE event carrying those nodes
 * is sent on each of its buses, tagged with the request URI. The matched node names are returned,
 * and ResourceTravis reuses nodes for the same matching.
 */
package net.veltano.neo.dagr.jaxrs.github;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.stream.Collectors;

import javax.inject.Inject;
import javax.json.JsonObject;
import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;

import net.veltano.neo.dagr.DagOnSteroids;
import net.veltano.neo.dagr.Dags;
import net.veltano.neo.dagr.Scope;
import net.veltano.neo.dagr.bus.Bus;
import net.veltano.neo.dagr.bus.BusEvent;
import net.veltano.neo.dagr.jaxrs.AbstractResource;
import net.veltano.neo.dagr.model.Dag.Node;

import org.eclipse.jgit.transport.URIish;

/**
 * GitHub webhook: a push to a repository and branch makes the nodes built from them dirty (SMUDGE)
 * on every bus of their dags.
 */
@Path("github")
public class ResourceGithub extends AbstractResource {

    @Inject
    private Dags dags;

    /**
     * Read only for its URI, which is passed to the bus as the event's origin.
     */
    @Context
    private HttpServletRequest request;

    /**
     * @return the smudged nodes, as "dag/node"
     */
    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public List<String> push_POST(
            @HeaderParam("X-GitHub-Event") @DefaultValue("push") String event,
            String body
    ) throws IOException {
        // Any other event value gets an empty list and touches no bus.
        if (!"push".equals(event)) {
            return Collections.emptyList();
        }
        // mapper comes from AbstractResource; a body without "repository" or "ref" makes the
        // getters below throw.
        JsonObject payload = mapper.readValue(body, JsonObject.class);
        String repository = payload.getJsonObject("repository").getString("full_name");
        // "refs/heads/develop" becomes "develop"; a ref without that prefix, such as a tag, is
        // kept whole and can match only a node branch spelled the same.
        String branch = payload.getString("ref").replaceFirst("^refs/heads/", "");
        List<String> smudged = new ArrayList<>();
        for (Entry<DagOnSteroids, List<Node>> found : nodes(dags, repository, branch).entrySet()) {
            for (Entry<Scope, Bus<Node, Scope>> busEntry : found.getKey().getBusEntries()) {
                // Every bus of the dag gets the same list of matched nodes.
                busEntry.getValue().send(BusEvent.Type.SMUDGE, found.getValue(), request.getRequestURI());
            }
            // A dag named "build" with a matched node "api" adds "build/api".
            found.getValue().forEach(n -> smudged.add(found.getKey().getDag().getName() + "/" + n.getName()));
        }
        return smudged;
    }

    /**
     * The nodes, by dag, whose scm is the repository "owner/name" and whose branch (master when
     * none is given) is the branch.
     */
    public static Map<DagOnSteroids, List<Node>> nodes(Dags dags, String repository, String branch) {
        // The LinkedHashMap keeps dags in getDagOnSteroidss order, and a dag with no matching node
        // gets no entry.
        Map<DagOnSteroids, List<Node>> found = new LinkedHashMap<>();
        for (DagOnSteroids dagOnSteroids : dags.getDagOnSteroidss()) {
            // The repository is compared ignoring case and the branch exactly; a node whose
            // repository is null never matches, because equalsIgnoreCase(null) is false.
            List<Node> nodes = dagOnSteroids.getDag().getNodes().stream()
                    .filter(n -> repository.equalsIgnoreCase(repository(n)) && branch.equals(branch(n)))
                    .collect(Collectors.toList());
            if (!nodes.isEmpty()) {
                found.put(dagOnSteroids, nodes);
            }
        }
        return found;
    }

    /**
     * An scm whose URI path is "/owner/app.git" gives "owner/app"; a null or empty scm, or one
     * URIish cannot parse, gives null.
     */
    private static String repository(Node node) {
        if (node.getValue() == null || node.getValue().getScm() == null || node.getValue().getScm().isEmpty()) {
            return null;
        }
        try {
            return new URIish(node.getValue().getScm()).getPath().replaceFirst("^/", "").replaceFirst("\\.git$", "");
        } catch (URISyntaxException e) {
            return null;
        }
    }

    /**
     * A node with no value, or with a null or empty branch, counts as "master".
     */
    private static String branch(Node node) {
        String branch = node.getValue() == null ? null : node.getValue().getBranch();
        return branch == null || branch.isEmpty() ? "master" : branch;
    }
}
