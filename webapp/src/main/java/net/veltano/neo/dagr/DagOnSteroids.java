package net.veltano.neo.dagr;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.pivovarit.function.ThrowingBiFunction;

import de.skuzzle.semantic.Version;

import io.reactivex.disposables.Disposable;

import java.net.URI;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;

import javax.ws.rs.core.UriBuilder;

import net.veltano.neo.dagr.DagOnSteroids.NodeCleaner.NodeCleanerException;
import net.veltano.neo.dagr.DagOnSteroids.NodeCleaner.NodeCleaningResult;
import net.veltano.neo.dagr.DagOnSteroids.NodeCleaner.NodeState;
import net.veltano.neo.dagr.bus.Bus;
import net.veltano.neo.dagr.bus.BusEvent;
import net.veltano.neo.dagr.model.Dag;
import net.veltano.neo.dagr.model.Dag.Node;

/**
 * A dag with what it needs to be cleaned: its aliases, its cleaner settings, and one DagCleaner
 * (with its bus) per scope. The cleaning function (Jenkins or Travis) is set from the cleaner
 * settings by the REST layer.
 */
public class DagOnSteroids {

    /**
     * Separates a dag name from a sub-dag id in "dag:sub". A dag name read from a file never holds
     * ':' (Gudagid splits it into namespace, name and version).
     */
    private static final String SUB_SEPARATOR = ":";

    /**
     * Runs go on here, one step at a time per DagCleaner (the steps are synchronized).
     */
    private static final ExecutorService RUNS = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "dagr-run");
        t.setDaemon(true);
        return t;
    });

    /**
     * State of a cleaning run of a dag (or sub-dag) in one scope.
     */
    public enum State {
        IDLE, RUNNING, CANCELLED, FAILED, DONE
    }

    /**
     * A node's name (or alias) and a version of it.
     */
    public static class NodeNameVersion {
        public final String name;
        public final String version;

        public NodeNameVersion(final String name, final String version) {
            this.name = name;
            this.version = version;
        }
    }

    /**
     * Which part of the version each node bumps for its next development version, from the cleaner
     * setting "bumps", e.g. {"major":["api"],"minor":"core-.*"}.
     */
    public final Dag.Bumper bumper;

    private final Dag dag;
    private final Map<String, String> properties;
    private final Map<Scope, String> nameTemplates = new EnumMap<>(Scope.class);
    private final Map<Scope, DagCleaner> dagCleaners = new EnumMap<>(Scope.class);
    private volatile ThrowingBiFunction<Entry<Scope, Boolean>, Node, NodeCleaningResult, NodeCleanerException> cleaningFunction;
    private volatile String subDagId;

    /**
     * @param aliases    node name to alias, from the dag's .aliases.properties (may be null)
     * @param properties the dag's .cleaner.properties (may be null): type, name, url, token, ...,
     *                   and "bumps", "nameTemplate.JOB", "nameTemplate.RELEASE"
     */
    public DagOnSteroids(final Dag dag, final Map<String, String> aliases, final Map<String, String> properties) {
        this.dag = dag;
        this.properties = properties;
        if (aliases != null) {
            for (Node node : dag.getNodes()) {
                String alias = aliases.get(node.getName());
                if (alias != null) {
                    node.setAlias(alias);
                }
            }
        }
        this.bumper = new Dag.Bumper(properties == null ? null : properties.get("bumps"));
        for (Scope scope : Scope.values()) {
            if (properties != null && properties.get("nameTemplate." + scope) != null) {
                nameTemplates.put(scope, properties.get("nameTemplate." + scope));
            }
            dagCleaners.put(scope, new DagCleaner(scope));
        }
    }

    /**
     * "dag:sub" gives {"dag", "sub"}; "dag" gives {"dag", null}.
     */
    public static String[] parseName(final String name) {
        int i = name == null ? -1 : name.indexOf(SUB_SEPARATOR);
        if (i < 0) {
            return new String[] { name, null };
        }
        return new String[] { name.substring(0, i), name.substring(i + SUB_SEPARATOR.length()) };
    }

    public Dag getDag() {
        return dag;
    }

    public Map<String, String> getProperties() {
        return properties;
    }

    public Map<Scope, String> getNameTemplates() {
        return nameTemplates;
    }

    public DagCleaner getDagCleaner(final Scope scope) {
        return scope == null ? null : dagCleaners.get(scope);
    }

    public Collection<Entry<Scope, Bus<Node, Scope>>> getBusEntries() {
        return dagCleaners.entrySet().stream()
                .map(e -> new AbstractMap.SimpleImmutableEntry<Scope, Bus<Node, Scope>>(e.getKey(), e.getValue().getBus()))
                .collect(Collectors.toList());
    }

    public void setCleaningFunction(
            final ThrowingBiFunction<Entry<Scope, Boolean>, Node, NodeCleaningResult, NodeCleanerException> cleaningFunction) {
        this.cleaningFunction = cleaningFunction;
    }

    /**
     * The sub-dag that the next DagInfo describes (null: the whole dag).
     */
    public void setSubDagId(final String subDagId) {
        this.subDagId = subDagId;
    }

    public String getSubDagId() {
        return subDagId;
    }

    /**
     * Orders the cleaning of one node from the CI server (a build of its job).
     */
    public NodeCleaningResult clean(final Scope scope, final Node node, final Boolean skipRelease) throws NodeCleanerException {
        if (cleaningFunction == null) {
            throw new NodeCleanerException("dag [" + dag.getName() + "] has no cleaner", null);
        }
        return cleaningFunction.apply(new AbstractMap.SimpleImmutableEntry<>(scope, Boolean.TRUE.equals(skipRelease)), node);
    }

    /**
     * The version in the node's gucrid (null when it has none).
     */
    public NodeNameVersion getCurrent(final Node node, final boolean useAlias) {
        Dag.Gucrid gucrid = gucrid(node);
        return new NodeNameVersion(name(node, useAlias), gucrid == null ? null : gucrid.getVersion().orElse(null));
    }

    /**
     * A SNAPSHOT's next version is its release (unless skipRelease); a release's next is its next
     * development version, bumped as the bumper says, without -SNAPSHOT unless allowSnapshots.
     */
    public NodeNameVersion getNext(final Node node, final boolean useAlias, final boolean allowSnapshots, final boolean skipRelease) {
        Dag.Gucrid gucrid = gucrid(node);
        Version next = null;
        if (gucrid != null && gucrid.getSemanticVersion().isPresent()) {
            if (gucrid.getSemanticVersion().get().isPreRelease() && !skipRelease) {
                next = gucrid.getReleaseVersion();
            } else {
                next = gucrid.getNextDevelopmentVersion(bumper.fromNodeName(node.getName()));
                if (!allowSnapshots) {
                    next = next.toStable();
                }
            }
        }
        return new NodeNameVersion(name(node, useAlias), next == null ? null : next.toString());
    }

    public Collection<NodeNameVersion> getCurrents(final boolean useAlias) {
        return dag.getTopologicalNodes().stream().map(n -> getCurrent(n, useAlias)).collect(Collectors.toList());
    }

    public Collection<NodeNameVersion> getNexts(final boolean useAlias, final boolean allowSnapshots) {
        return dag.getTopologicalNodes().stream().map(n -> getNext(n, useAlias, allowSnapshots, false)).collect(Collectors.toList());
    }

    private static String name(final Node node, final boolean useAlias) {
        return useAlias ? node.getAlias() : node.getName();
    }

    private static Dag.Gucrid gucrid(final Node node) {
        if (node.getValue() == null || node.getValue().getGucrid() == null) {
            return null;
        }
        return Dag.Gucrid.create(node.getValue().getGucrid());
    }

    @Override
    public String toString() {
        return dag.getName();
    }

    /**
     * Cleans a dag, or a sub-dag, in one scope: orders the cleaning of each node once all its
     * predecessors in the run are clean, and follows the results that come back on the bus.
     */
    public class DagCleaner {

        private final Scope scope;
        private final Bus<Node, Scope> bus;
        private final Map<Node, NodeCleaner> nodeCleaners = new ConcurrentHashMap<>();
        private final List<String> journal = Collections.synchronizedList(new ArrayList<>());
        private volatile State state = State.IDLE;
        private Set<Node> run = Collections.emptySet();
        private Disposable runSubscription;

        DagCleaner(final Scope scope) {
            this.scope = scope;
            this.bus = new BusImpl(DagOnSteroids.this, scope);
            bus.toObservable().subscribe(e -> journal(e.getType() + " " + e.get().getName() + " (" + e.getSource() + ")"));
        }

        public Bus<Node, Scope> getBus() {
            return bus;
        }

        public State getState() {
            return state;
        }

        /**
         * The cleaner of a node of this dag (null for a node the dag does not hold).
         */
        public NodeCleaner getNodeCleaner(final Node node) {
            Node own = node == null ? null : dag.getNode(node.getId());
            return own == null ? null : nodeCleaners.computeIfAbsent(own, n -> new NodeCleaner(n, null));
        }

        public String getJournalAsString() {
            synchronized (journal) {
                return String.join("\n", journal);
            }
        }

        /**
         * Starts a run over the sub-dag (null: the whole dag). Every node of it is made dirty,
         * then cleaned along the graph.
         */
        public synchronized void cleanSubDag(final String subDagKey) {
            if (state == State.RUNNING) {
                throw new IllegalStateException("a cleaning of dag [" + dag.getName() + "] in scope " + scope + " is running");
            }
            if (cleaningFunction == null) {
                throw new IllegalStateException("dag [" + dag.getName() + "] has no cleaner");
            }
            Collection<Node> nodes = dag.getNodes(subDagKey);
            if (nodes.isEmpty()) {
                throw new IllegalArgumentException("sub [" + subDagKey + "] of dag [" + dag.getName() + "] not found");
            }
            journal.clear();
            run = new HashSet<>(nodes);
            state = State.RUNNING;
            runSubscription = bus.toObservable()
                    .filter(e -> run.contains(e.get()))
                    .subscribe(e -> RUNS.execute(this::step));
            bus.send(BusEvent.Type.INITIALIZE, Collections.emptyList(), "dagr");
            bus.send(BusEvent.Type.SMUDGE, run, "dagr");
            RUNS.execute(this::step);
        }

        public synchronized void cancel() {
            if (state == State.RUNNING) {
                end(State.CANCELLED);
            }
        }

        private synchronized void step() {
            if (state != State.RUNNING) {
                return;
            }
            boolean clean = true, busy = false, failed = false;
            for (Node node : run) {
                NodeState s = getNodeCleaner(node).getState();
                clean &= isClean(s);
                busy |= s == NodeState.CLEANING_ORDERED || s == NodeState.BEING_CLEANED;
                failed |= s == NodeState.FAIL || s == NodeState.ABORTED || s == NodeState.UNCLEANABLE;
            }
            if (clean || failed) {
                if (!busy) {
                    end(clean ? State.DONE : State.FAILED);
                }
                return;
            }
            for (Node node : dag.getTopologicalNodes()) {
                if (run.contains(node) && getNodeCleaner(node).getState() == NodeState.DIRTY
                        && dag.predecessorsOf(node).stream().allMatch(p -> !run.contains(p) || isClean(getNodeCleaner(p).getState()))) {
                    order(node);
                }
            }
        }

        private void order(final Node node) {
            NodeCleaningResult result = null;
            try {
                result = clean(scope, node, false);
            } catch (NodeCleanerException e) {
                journal("cleaning of " + node.getName() + " not ordered: " + e.getMessage());
            }
            boolean ordered = result != null && result.asBoolean();
            // a CI server quicker than its own answer may already have reported the start: keep it
            if (!ordered || getNodeCleaner(node).getState() == NodeState.DIRTY) {
                bus.send(ordered ? BusEvent.Type.CLEAN_ORDER_OK : BusEvent.Type.CLEAN_ORDER_ERROR, Collections.singletonList(node), "dagr");
            }
        }

        private void end(final State end) {
            state = end;
            runSubscription.dispose();
            journal("run " + end);
            bus.send(BusEvent.Type.TERMINATE, Collections.emptyList(), "dagr");
        }

        private boolean isClean(final NodeState s) {
            return s == NodeState.CLEANED || s == NodeState.CLEAN;
        }

        private void journal(final String line) {
            journal.add(java.time.Instant.now() + " " + line);
        }
    }

    /**
     * The cleaning state of one node in one scope, with the id the CI server gave its build and
     * the duration of its last cleaning.
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public static class NodeCleaner {

        /**
         * The states the bus maps its events to (BusImpl).
         */
        public enum NodeState {
            UNKNOWN, CLEAN, DIRTY, CLEANING_ORDERED, UNCLEANABLE, BEING_CLEANED, FAIL, ABORTED, CLEANED
        }

        private final Node node;
        private volatile NodeState state;
        private volatile String id;
        private volatile Long since;
        private volatile Long duration;

        @JsonCreator
        public NodeCleaner(@JsonProperty("node") final Node node, @JsonProperty("state") final NodeState state) {
            this.node = node;
            this.state = state;
        }

        public Node getNode() {
            return node;
        }

        public NodeState getState() {
            return state;
        }

        /**
         * The duration is measured from the order (or, better, the start) of a cleaning to its end.
         */
        public void setState(final NodeState state) {
            if (state == NodeState.CLEANING_ORDERED || state == NodeState.BEING_CLEANED) {
                since = System.currentTimeMillis();
            } else if ((state == NodeState.CLEANED || state == NodeState.FAIL || state == NodeState.ABORTED) && since != null) {
                duration = System.currentTimeMillis() - since;
                since = null;
            }
            this.state = state;
        }

        public String getId() {
            return id;
        }

        public void setId(final String id) {
            this.id = id;
        }

        /**
         * Milliseconds of the last cleaning (null before one ended).
         */
        public Long getDuration() {
            return duration;
        }

        /**
         * What the CI server answered to an order of cleaning.
         */
        public static class NodeCleaningResult {
            private final Scope scope;
            private final int status;
            private final String reason;
            private final URI url;

            private NodeCleaningResult(final Scope scope, final int status, final String reason, final URI url) {
                this.scope = scope;
                this.status = status;
                this.reason = reason;
                this.url = url;
            }

            public static NodeCleaningResult from(final Scope scope, final int status, final String reason, final URI url) {
                return new NodeCleaningResult(scope, status, reason, url);
            }

            /**
             * True when the CI server accepted the order (2xx).
             */
            public boolean asBoolean() {
                return status >= 200 && status < 300;
            }

            public Scope getScope() {
                return scope;
            }

            public int getStatus() {
                return status;
            }

            public String getReason() {
                return reason;
            }

            /**
             * Without its token.
             */
            public String getUrl() {
                return withoutToken(url);
            }
        }

        /**
         * An order of cleaning that could not be sent.
         */
        public static class NodeCleanerException extends Exception {
            private static final long serialVersionUID = 1L;

            public NodeCleanerException(final URI url, final Throwable cause) {
                this(withoutToken(url), cause);
            }

            public NodeCleanerException(final String message, final Throwable cause) {
                super(cause == null ? message : message + " - " + cause.getClass().getSimpleName() + ": " + cause.getMessage(), cause);
            }
        }

        private static String withoutToken(final URI url) {
            return url == null ? null : UriBuilder.fromUri(url).replaceQueryParam("token").build().toString();
        }
    }
}
