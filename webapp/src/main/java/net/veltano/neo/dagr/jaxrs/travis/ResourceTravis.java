/*
 * Receives a Travis build notification as a form post whose "payload" field holds JSON. The
 * repository's owner_name and name, together with the payload's branch, select nodes through
 * ResourceGithub.nodes, and type turns the build state into a BusEvent type. For each matched dag,
 * the event goes to every scope where any matched node is ordered or being cleaned, or to JOB
 * alone when there is no such scope. Before sending, each matched node's cleaner in those scopes
 * gets the build id on a start and null on any other type. The reply is 204 with no body.
 */
package net.veltano.neo.dagr.jaxrs.travis;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map.Entry;

import javax.inject.Inject;
import javax.json.JsonObject;
import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.FormParam;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;

import net.veltano.neo.dagr.DagOnSteroids;
import net.veltano.neo.dagr.DagOnSteroids.NodeCleaner;
import net.veltano.neo.dagr.DagOnSteroids.NodeCleaner.NodeState;
import net.veltano.neo.dagr.Dags;
import net.veltano.neo.dagr.Scope;
import net.veltano.neo.dagr.bus.BusEvent;
import net.veltano.neo.dagr.jaxrs.AbstractResource;
import net.veltano.neo.dagr.jaxrs.github.ResourceGithub;
import net.veltano.neo.dagr.model.Dag.Node;

/**
 * Travis build notifications (webhook, form field "payload"): the build's result goes to the
 * nodes built from its repository and branch, on the buses that wait for it (JOB when none does).
 */
@Path("travis")
public class ResourceTravis extends AbstractResource {

    @Inject
    private Dags dags;

    @Context
    private HttpServletRequest request;

    @POST
    @Path("notifications")
    @Consumes("application/x-www-form-urlencoded")
    public Response notification_POST(@FormParam("payload") String payloadInput) throws Exception {

        JsonObject payload = mapper.readValue(payloadInput, JsonObject.class);
        JsonObject repository = payload.getJsonObject("repository");
        String repositoryName = repository.getString("owner_name") + "/" + repository.getString("name");
        BusEvent.Type type = type(payload);
        // A numeric id such as 42 becomes "42"; a payload without "id" gives null.
        String buildId = payload.containsKey("id") ? payload.get("id").toString() : null;

        // The branch is used as sent, with no ref prefix to strip.
        for (Entry<DagOnSteroids, List<Node>> found : ResourceGithub.nodes(dags, repositoryName, payload.getString("branch")).entrySet()) {
            DagOnSteroids dagOnSteroids = found.getKey();
            // The contains check keeps each scope once, in Scope.values() order.
            List<Scope> waiting = new ArrayList<>();
            for (Scope scope : Scope.values()) {
                for (Node node : found.getValue()) {
                    NodeState state = dagOnSteroids.getDagCleaner(scope).getNodeCleaner(node).getState();
                    // If one node is CLEANING_ORDERED in a single scope and every other state is
                    // idle, only that scope receives the event.
                    if ((state == NodeState.CLEANING_ORDERED || state == NodeState.BEING_CLEANED) && !waiting.contains(scope)) {
                        waiting.add(scope);
                    }
                }
            }
            // JOB is the fallback when no scope is waiting on these nodes.
            for (Scope scope : waiting.isEmpty() ? Collections.singletonList(Scope.JOB) : waiting) {
                for (Node node : found.getValue()) {
                    NodeCleaner nodeCleaner = dagOnSteroids.getDagCleaner(scope).getNodeCleaner(node);
                    // The id is held only between a start and its outcome; OK, ERROR and ABORTED
                    // all reset it to null.
                    nodeCleaner.setId(type == BusEvent.Type.CLEAN_STARTED ? buildId : null);
                }
                // Each chosen scope gets one event that carries all of the dag's matched nodes.
                dagOnSteroids.getDagCleaner(scope).getBus().send(type, found.getValue(), request.getRequestURI());
            }
        }
        return Response.noContent().build();
    }

    /**
     * A build without status yet has started; status 0 passed; a canceled build was aborted; any
     * other status failed.
     */
    static BusEvent.Type type(JsonObject payload) {
        // Cancellation is checked before status, so a canceled build that has a status still maps
        // to CLEAN_ABORTED; the "" default keeps a missing state from throwing.
        if ("canceled".equals(payload.getString("state", ""))) {
            return BusEvent.Type.CLEAN_ABORTED;
        }
        // Both a missing status and a JSON null status mean the build is still running.
        if (!payload.containsKey("status") || payload.isNull("status")) {
            return BusEvent.Type.CLEAN_STARTED;
        }
        // Status 0 gives CLEAN_OK; status 1 gives CLEAN_ERROR.
        return payload.getInt("status") == 0 ? BusEvent.Type.CLEAN_OK : BusEvent.Type.CLEAN_ERROR;
    }
}
