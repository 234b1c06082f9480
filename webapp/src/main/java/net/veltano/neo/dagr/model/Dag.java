/*
 * Holds a directed acyclic graph of nodes and links, named by a namespace/name/version id, along
 * with the Jackson mapping that reads and writes it as JSON. addNode, addLink, setNodes and
 * setLinks keep several lookup maps in step: nodes by id, nodes by name, and links by endpoint id.
 * Graph algorithms such as topological order, isomorphism, neighbours, sub-dag extraction, merging
 * and transitive-edge flagging are handed to a DagExtensions object built for this dag. A sub-dag
 * is a set of node names registered under a hash-derived id, or addressed by a single existing
 * node name. Nested helpers parse colon-separated coordinate strings into ids and versions, and
 * choose which version component to bump for a node name.
 */
package net.veltano.neo.dagr.model;

import com.fasterxml.jackson.annotation.JsonBackReference;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonManagedReference;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import de.skuzzle.semantic.Version;

import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.SortedSet;
import java.util.Spliterator;
import java.util.Spliterators;
import java.util.TimeZone;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import net.veltano.neo.dagr.model.jgrapht.DagExtensionsFactory;
import net.thisptr.jackson.jq.JsonQuery;
import net.thisptr.jackson.jq.Scope;
import net.thisptr.jackson.jq.exception.JsonQueryException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Unknown JSON properties are skipped when reading, and null fields are left out when writing.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public final class Dag {

    /**
     * Bumper.fromNodeName picks one of these values, and Gucrid.getNextDevelopmentVersion
     * increments the matching version component.
     */
    public static enum Bump { MAJOR, MINOR, PATCH };

    /**
     * The positional slots of a colon-separated coordinate string, in the order map() hands them
     * to the parts.
     */
    private static enum GATVPCE {
        GROUPID,
        ARTIFACTID,
        TYPE,
        VERSION,
        PACKAGING,
        CLASSIFIER,
        EXTENSION;

        private static Pattern pattern = Pattern.compile(":");

        // splits on ':' and assigns the parts to the keys by position
        private static Map<GATVPCE, String> map(String gatvpce) {

            EnumMap<GATVPCE, String> map = null;

            if (gatvpce == null) {
                map = new EnumMap<GATVPCE, String>(GATVPCE.class);
            } else {
                // Every whitespace character is removed, not just those at the ends, so " g : a "
                // splits into "g" and "a".
                gatvpce = gatvpce.replaceAll("\\s+","");
                if (gatvpce.isEmpty()) {
                    map = new EnumMap<GATVPCE, String>(GATVPCE.class);
                } else {
                    final GATVPCE[] keys = GATVPCE.values();
                    final AtomicInteger i = new AtomicInteger(0);
                    // A shared counter hands out keys in stream order, which the sequential stream
                    // preserves. The modulo sends an eighth part back to GROUPID, and the merge
                    // function keeps the first value, so parts beyond the seventh are dropped.
                    map = pattern
                            .splitAsStream(gatvpce)
                            .collect(Collectors.toMap(
                                    k -> { return keys[i.getAndIncrement() % keys.length];},
                                    v -> { return v;},
                                    (a,b) -> a, 
                                    () -> new EnumMap<GATVPCE, String>(GATVPCE.class)
                              ));
                    // Three-part strings put the version in the TYPE slot. For example,
                    // "org.x:lib:1.2.3" gives GROUPID org.x, ARTIFACTID lib and TYPE 1.2.3, and
                    // this step copies 1.2.3 into VERSION. With "g:a:jar:1.0", VERSION is already
                    // 1.0 and TYPE stays jar.
                    if (map.get(GATVPCE.VERSION) == null && map.get(GATVPCE.TYPE) != null) {
                        map.put(GATVPCE.VERSION, map.get(GATVPCE.TYPE));
                    }
                }
            }
            // Null or blank input gives an empty map rather than null, so callers can call get()
            // without a null check.
            return map;
        }

    }

    /**
     * A graph vertex whose equality, hash and ordering depend only on id. The id must be non-null
     * and must pass isJavascriptable, or construction throws. name, clazz, value, alias, parent
     * and exports only describe the node.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Node implements Comparable<Node> {
        final private String id;
        final private String name;
        final private String clazz;
        final private NodeValue value;
        /**
         * An empty exports set is left out of the JSON output.
         */
        @JsonInclude(JsonInclude.Include.NON_EMPTY)
        final private Set<String> exports;
        private String alias; 
        private String parent;
        /**
         * When Jackson reads a Dag, it fills this field from the owning dag's managed nodes set,
         * and it never writes the field, which keeps the output free of a cycle.
         */
        @JsonBackReference
        Dag dag;
        @JsonCreator
        public Node( 
                @JsonProperty("id")     String id, 
                @JsonProperty("name")   String name,
                @JsonProperty("clazz")  String clazz,
                @JsonProperty("value")  NodeValue value
        ) {
            if ( id== null) {
                throw new IllegalArgumentException("Node id must be specified.");
            }
            this.id    = id;
            this.name  = name;
            // A missing clazz becomes "default", so getClazz never returns null for a node built
            // here.
            this.clazz = clazz == null ? "default" : clazz;
            this.value = value;
            this.exports = new HashSet<>();
            // The id check runs after the fields are assigned, but it still throws from the
            // constructor, so a node with an invalid id never reaches a caller.
            if (!isJavascriptable(this.id)) {
                throw new IllegalArgumentException("Node.id must include only word characters: [a-zA-Z_0-9]; static Dag.Node.javascriptize(String s) method may be used to convert all non word characters to '_'");
            }
        }

        @JsonIgnore
        public Dag getDag() {
            return dag;
        }

        /**
         * A fluent setter for the back reference. addNode does not call it, so code that builds a
         * dag by hand sets it itself.
         */
        public Node dag(Dag dag) {
            this.dag = dag;
            return this;
        }
        
        public String getId() {
            return id;
        }
        
        public String getName() {
            return name;
        }

        public String getClazz() {
            return clazz;
        }

        public NodeValue getValue() {
            return value;
        }

        /**
         * Falls back to name when no alias has been set. It returns null when both are null.
         */
        public String getAlias() {
            return alias != null ? alias : name;
        }

        public void setAlias(String alias) {
            this.alias = alias;
        }

        public String getParent() {
            return parent;
        }

        public void setParent(String parent) {
            this.parent = parent;
        }

        public void addExport(String export) {
            this.exports.add(export);
        }

        public Set<String> getExports() {
            return exports;
        }

        /**
         * Hashes only on id, matching equals and compareTo, so two nodes with the same id collapse
         * into one entry in a HashSet or TreeSet.
         */
        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result + ((id == null) ? 0 : id.hashCode());
            return result;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj)
                return true;
            if (obj == null)
                return false;
            if (getClass() != obj.getClass())
                return false;
            Node other = (Node) obj;
            if (id == null) {
                if (other.id != null)
                    return false;
            } else if (!id.equals(other.id))
                return false;
            return true;
        }

        @Override
        public String toString() {
            return new StringBuilder()
                    .append("Node [id=").append(id).append(", name=").append(name).append(", parent=").append(parent).append(", clazz=")
                    .append(clazz).append(", value=").append(value).append("]")
                    .toString();
        }



        /**
         * The first character may be any Unicode letter, '$' or '_'. This pattern matches a first
         * character that breaks that rule.
         */
        final private static Pattern first_char_regex = Pattern.compile("([^\\p{L}$_])");
        /**
         * Later characters may also be Unicode digits. This pattern matches any run of other
         * characters.
         */
        final private static Pattern next_chars_regex = Pattern.compile("[^\\p{L}$_\\p{N}]+");
        
        /**
         * Turns any non-empty string into one that isJavascriptable accepts. A bad first character
         * becomes '$', and each run of bad later characters becomes a single '_'. For example,
         * "1a-b..c" gives "$a_b_c". Null or empty input throws.
         */
        public static String javascriptize(String str) {
            if (str == null) {
                throw new IllegalArgumentException("null String cannot be javascriptized");
            }
            if (str.isEmpty()) {
                throw new IllegalArgumentException("empty String cannot be javascriptized");
            }
            String first = str.substring(0, 1);
            String rest  = str.substring(1);
            
            // A bare '$' in a replacement string starts a group reference, so it is escaped to
            // insert a literal dollar sign.
            String rep_first = first_char_regex.matcher(first).replaceFirst("\\$");
            String rep_rest  = next_chars_regex.matcher(rest).replaceAll("_");
            
            return new StringBuilder(rep_first).append(rep_rest).toString();
        }
        
        /**
         * The predicate the constructor enforces. "$0" and "a_1" pass, while "a-b", "1a", "" and
         * null fail.
         */
        public static boolean isJavascriptable(String str) {
            if (str == null) {
                return false;
            }
            if (str.isEmpty()) {
                return false;
            }
            
            String first = str.substring(0, 1);
            if (first_char_regex.matcher(first).find()) {
                return false;
            }
            
            String rest  = str.substring(1);
            if (next_chars_regex.matcher(rest).find()) {
                return false;
            }
            
            return true;
        }

        /**
         * Orders by id. getNodes() relies on this for its TreeSet, and it agrees with equals.
         */
        @Override
        public int compareTo(Node o) {
            return this.getId().compareTo(o.getId());
        }
        
    }

    /**
     * A fixed set of node names whose id comes from the names alone. The names are sorted first,
     * so the same names in any order give the same id.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    static class SubDag implements Comparable<SubDag> {
        
        final private SortedSet<String> nodeNames;
        final private int idAsInt;
        final private String idAsString;
        
        @JsonCreator
        public SubDag(
                @JsonProperty("nodeNames") 
                final Collection<String> nodeNames) {
            // Copies the input into a TreeSet, which sorts the names in natural string order and
            // drops duplicates, so the caller's collection is not kept.
            this.nodeNames = new TreeSet<String>(nodeNames);
            idAsInt = calcKey(this.nodeNames);
            // The key is printed in uppercase hex, and a negative key shows as eight
            // two's-complement digits.
            idAsString = Integer.toHexString(idAsInt).toUpperCase();
        }
        
        /**
         * A 31-based rolling hash over the sorted names. For {"a"}: 31*1 + 97 = 128, id "80". For
         * {"a","b"}: 128*31 + 98 = 4066, id "FE2".
         */
        private static int calcKey(SortedSet<String> sortedSet) {
            final int prime = 31;
            int result = 1;
            for (final String nodeName : sortedSet) {
                result = result * prime + nodeName.hashCode();
            }
            return result;
        }
        
        public String getId() {
            return idAsString;
        }
        
        public SortedSet<String> getNodeNames() {
            // unmodifiable view
            return Collections.unmodifiableSortedSet(nodeNames);
        }
        
        @Override
        public String toString() {
            return new StringBuilder()
                    .append("SubDag [id=")
                    .append(idAsString)
                    .append(", nodes=")
                    .append(nodeNames)
                    .append("]")
                    .toString();
        }
        
        // equality is based on id
        @Override
        public int hashCode() {
            return idAsInt;
        }

        // equality is based on id
        @Override
        public boolean equals(final Object obj) {
            if (this == obj)
                return true;
            if (obj == null)
                return false;
            if (getClass() != obj.getClass())
                return false;
            final SubDag other = (SubDag) obj;
            // Only the keys are compared, not the names, so any two SubDags whose calcKey results
            // match are equal.
            if (this.idAsInt == other.idAsInt)
                return true;
            return false;
        }

        @Override
        public int compareTo(SubDag o) {
            if (this == o) {
                return 0;
            }
            if (o == null) {
                return -1;
            }
            Iterator<String> otherNames  = o                      .nodeNames.iterator();
            Iterator<String> thisNames = this.nodeNames.iterator();
            while (thisNames.hasNext()) {
                String thisName = thisNames.next();
                if (!otherNames.hasNext()) {
                    return 1;
                }
                final int comparison = thisName.compareTo(otherNames.next());
                if (comparison != 0) {
                    return comparison;
                }
            }
            if (otherNames.hasNext()) {
                return -1;
            }
            return 0;
        }
    }

    
    private static final Logger LOG = LoggerFactory.getLogger(Dag.class);
    /**
     * Formatted in UTC, so the zone always prints as "+0000". Shared by all threads, so it is used
     * under its own lock.
     */
    private static final DateFormat DATEFORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mmZ");
    static {
        DATEFORMAT.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    /**
     * The Gudagid is written and read as the JSON property "id". Jackson builds it through
     * Gudagid.create(namespace, name, version).
     */
    @JsonProperty("id")
    final private Gudagid gudagid;
    
    private String label;
    private String date;
    private String source;
    private NodeValue value;
    /**
     * Paired with Node.dag, so that reading JSON links each node back to this dag.
     */
    @JsonManagedReference
    final private Set<Node> nodes;
    
    /**
     * Node id to node. getNode reads it, and addNode overwrites an entry when the id repeats.
     */
    @JsonIgnore
    final private Map<String, Node> nodeMap;
    /**
     * Node name to the nodes that carry it, since several nodes may share a name. Nodes without a
     * name are absent.
     */
    @JsonIgnore
    final private Map<String, Collection<Node> > nodeNameMap;

    /**
     * Keyed by Link.buildId(u, v), so there is at most one link per ordered pair of endpoints.
     */
    @JsonIgnore
    final private Map<String, Link> linkMap;
    
    /**
     * Registered sub-dags, keyed by their hex id. Registrations that use an existing node name are
     * not stored here.
     */
    @JsonIgnore
    final private Map<String, SubDag> subDagKey2DefMap;

    
    @JsonIgnore
    private DagExtensions extensions;

    
    /**
     * One or more characters, each a Unicode letter, a Unicode number or printable ASCII from
     * space to '~'. An empty string or control characters fail.
     */
    final private static String pattern = "^[\\pL\\pN\\x20-\\x7E]+$";
    
    /**
     * Jackson uses this constructor and then fills the rest through setters, so date stays null
     * unless the JSON supplies it.
     */
    @JsonCreator
    public Dag(
            @JsonProperty("id") Gudagid gudagid) {
        this.gudagid       = gudagid;
        this.nodeMap       = new HashMap<>();
        this.nodeNameMap   = new HashMap<>();
        this.linkMap       = new HashMap<>();
        this.nodes         = new HashSet<>();
        this.subDagKey2DefMap  = new HashMap<>();
        // The extensions are created last, after every map exists, because the factory receives
        // this partly built dag.
        this.extensions    = DagExtensionsFactory.create(this);
    }

    /**
     * Parses the id with Gudagid.valueOf, where null gives a null id and an empty string throws.
     * It then stamps the creation time, to the minute, in UTC.
     */
    public Dag(String gudagidAsString) {
        this(Gudagid.valueOf(gudagidAsString));
        synchronized (DATEFORMAT) {
            date           = DATEFORMAT.format(new Date());
        }
    }

    /**
     * Copies the dag under the same id. Node and Link instances are shared, not duplicated.
     */
    public Dag(final Dag dag) {
        this(dag, null);
    }

    public Dag(final Dag dag, final String suffix) {
        // A non-blank suffix is added to the name after a hyphen, for example "lib" with "v2"
        // gives "lib-v2". Only date, source, nodes and links are carried over. Label, value and
        // sub-dag registrations are not.
        this(dag.gudagid.suffix(suffix));
        date               = dag.date;
        source             = dag.source;
        setNodes(dag.nodes);
        // setNodes clears linkMap, so the source links must be added after it, to the map and the
        // graph. The Node and Link instances themselves are shared with the source dag.
        dag.linkMap.values().forEach(this::addLink);
    }

    
    public Gudagid getId() {
        return gudagid;
    }

    @JsonIgnore
    public String getName() {
        return gudagid.getName();
    }

    public String getLabel() {
        return label;
    }
    
    public void setLabel(String label) {
        this.label = label;
    }
    
    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public NodeValue getValue() {
        return value;
    }

    public void setValue(NodeValue value) {
        this.value = value;
    }

    @JsonIgnore
    public List<Node> getTopologicalNodes() {
        return StreamSupport
                .stream(Spliterators.spliteratorUnknownSize(extensions.getTopologicalOrderIterator(), Spliterator.ORDERED), false)
                .collect(Collectors.toCollection(ArrayList::new));
    }

    @JsonIgnore
    public Iterator<Node> getTopologicalOrderIterator() {
        return extensions.getTopologicalOrderIterator();
    }


    public Collection<List<Pair<Node, Node>>> getIsomorphism(final Dag other) {
        return extensions.getIsomorphism(other);
    }

    
    /**
     * A sorted snapshot, ordered by id through Node.compareTo. Changing it does not change the
     * dag.
     */
    public Collection<Node> getNodes() {
        return new TreeSet<>(nodes);
    }
    
    /**
     * Returns null when no node has this id.
     */
    public Node getNode(final String id) {
        return nodeMap.get(id);
    }

    /**
     * When a name is present, the internal list is returned itself. An unknown name gives an
     * immutable empty list.
     */
    public Collection<Node> getNodesFromName(final String name) {
        final Collection<Node> list = nodeNameMap.get(name);
        if (list == null) {
            return Collections.emptyList();
        }
        return list;
    }

    /**
     * Updates the node set, the id map, the graph extensions and the name index. If the id already
     * exists, the HashSet keeps the earlier instance, nodeMap switches to the new one, and the
     * name list gains a second entry.
     */
    public void addNode(final Node node) {
        nodes.add(node);
        nodeMap.put(node.getId(), node);
        extensions.addNode(node);
        // A node without a name can be found only by id.
        if (node.getName() != null) {
            Collection<Dag.Node> nodesWithName = nodeNameMap.get(node.getName());
            if (nodesWithName == null) {
                nodesWithName = new ArrayList<Dag.Node>();
                nodeNameMap.put(node.getName(), nodesWithName);
            }
            nodesWithName.add(node);
        }
    }

    /**
     * Replaces every node and also drops all links and sub-dag registrations, so links must be
     * added after this call, never before. The argument must not be this dag's own node set, as
     * returned by getNodes(null), because that set is cleared before the loop reads it.
     */
    public void setNodes(final Collection<Node> nodes) {
        this.nodes.clear();
        this.nodeMap.clear();
        this.nodeNameMap.clear();
        this.linkMap.clear();
        this.extensions.clearNodes();
        this.subDagKey2DefMap.clear();

        for (Node node : nodes) {
            addNode(node);
        }
    }


    /**
     * A live view of the link map, not a copy.
     */
    public Collection<Link> getLinks() {
        return linkMap.values();
    }
    
    public Link getLink(final String id) {
        return linkMap.get(id);
    }

    /**
     * Direction matters: the key for (u, v) differs from the key for (v, u).
     */
    public Link getLink(final String u, final String v) {
        return linkMap.get(Link.buildId(u, v));
    }

    /**
     * A link with the same u and v replaces the earlier one. Unlike setLinks, this does not re-run
     * transitive-edge flagging.
     */
    public void addLink(final Link link) {
        linkMap.put(link.getId(), link);
        extensions.addLink(link);
    }

    /**
     * Replaces every link, then flags transitive edges once after the loop, so the flagging sees
     * the full link set.
     */
    public void setLinks(final Collection<Link> links) {
        this.linkMap.clear();
        this.extensions.clearLinks();

        for (Link link : links) {
            addLink(link);
        }
        
        detectAndFlagTransitiveEdges();
    }

    
    /**
     * A dag identity made of namespace, name and semantic version. Implementations compare all
     * three.
     */
    public static interface Gudagid {

        String getNamespace();

        String getName();

        Version getVersion();

        Gudagid suffix(String suffix);

        public static Gudagid create(final String namespace, final String name, final Version version) {
            return new GudagidImpl(namespace, name, version);
        }
        
        /**
         * Jackson uses this string form. If Version.parseVersion throws on the version text, the
         * exception propagates to the caller.
         */
        @JsonCreator
        public static Gudagid create(
                @JsonProperty("namespace") final String namespace, 
                @JsonProperty("name") final String name,
                @JsonProperty("version") final String version) {
            return new GudagidImpl(namespace, name, version);
        }

        /**
         * Null gives null and empty throws. A string without colons becomes a name with no
         * namespace or version. Otherwise the string is parsed as a coordinate.
         */
        static Gudagid valueOf(String name) {
            if (name == null) {
                return null;
            } 
            if (name.length() == 0) {
                throw new IllegalArgumentException("cannot create Globally Unique Directed Acyclic Graph Identifier from empty string");
            }
            long colons = name.codePoints().filter(ch -> ch == ':').count();
            if (colons == 0) {
                return create(null, name, (Version)null);
            } else {
                return gudagidFromGatv(name);
            }
        }

        /**
         * GROUPID becomes the namespace and ARTIFACTID the name. For example, "org.x:lib:1.2.3"
         * gives namespace org.x, name lib and version 1.2.3, through the TYPE fallback.
         */
        static Gudagid gudagidFromGatv(final String gatv) {
            final Map<GATVPCE, String> map = GATVPCE.map(gatv);
            return create(
                    map.get(GATVPCE.GROUPID), 
                    map.get(GATVPCE.ARTIFACTID), 
                    map.get(GATVPCE.VERSION));
        }
        
        /**
         * Callers pass only non-null values here. The whole string must match pattern, or an
         * IllegalArgumentException naming it is thrown.
         */
        static String validate(final String s) {
            if (!s.matches(pattern)) {
                throw new IllegalArgumentException(new StringBuilder()
                    .append("not a valid Gudagid: \"")
                    .append(s)
                    .append("\"").toString());
            }
            return s;
        }


    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    private static class GudagidImpl implements Gudagid {

        final private String namespace;
        final private String name;
        @JsonIgnore
        final private Version version;

        public GudagidImpl(final String namespace, final String name, final Version version) {
            // An empty namespace becomes null, but an empty name is passed to validate, which
            // rejects it.
            this.namespace = namespace != null && !namespace.isEmpty() ? 
                    Gudagid.validate(namespace) : null;
            this.name      = name    == null ? null : Gudagid.validate(name);
            this.version   = version;
        }

        public GudagidImpl(final String namespace, final String name, final String version) {
            this(namespace, name, version == null ? null : Version.parseVersion(version));
        }

        @Override
        public String getNamespace() {
            return namespace;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public Version getVersion() {
            return version;
        }

        /**
         * Blank suffixes return this same object. Otherwise namespace and version are kept and
         * only the name changes.
         */
        @Override
        public Gudagid suffix(String suffix) {
            if (suffix == null || suffix.trim().isEmpty()) {
                return this;
            } else {
            return Gudagid.create(this.getNamespace(), new StringBuilder().append(this.getName()).append("-").append(suffix).toString(), this.getVersion());
            }
        }

        /**
         * The version field is ignored by Jackson and written through this string instead, the
         * form the string create() reads back.
         */
        @JsonProperty("version")
        public String getVersionString() {
            return version == null ? null : version.toString();
        }

        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result + ((name == null) ? 0 : name.hashCode());
            result = prime * result + ((namespace == null) ? 0 : namespace.hashCode());
            result = prime * result + ((version == null) ? 0 : version.hashCode());
            return result;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj)
                return true;
            if (obj == null)
                return false;
            if (getClass() != obj.getClass())
                return false;
            GudagidImpl other = (GudagidImpl) obj;
            if (name == null) {
                if (other.name != null)
                    return false;
            } else if (!name.equals(other.name))
                return false;
            if (namespace == null) {
                if (other.namespace != null)
                    return false;
            } else if (!namespace.equals(other.namespace))
                return false;
            if (version == null) {
                if (other.version != null)
                    return false;
            } else if (!version.equals(other.version))
                return false;
            return true;
        }

        @Override
        public String toString() {
            // Gives "namespace:name:version", and a missing part prints as the text "null".
            return new StringBuilder().append(namespace).append(":").append(name).append(":").append(getVersionString())
                    .toString();
        }

    }

    /**
     * Maps a node name to the version component to bump, using rules parsed once from a JSON
     * string.
     */
    public static class Bumper {

        final private EnumMap<Dag.Bump, Dag.Bumper.RegExpOrList> bumpMap;
        
        public Bumper(final String bumpsAsString) {
            this.bumpMap = parseBumps(bumpsAsString);
        }
        
        /**
         * MAJOR is checked first, then MINOR, then PATCH. A name matching none of them, or a blank
         * name, gives PATCH.
         */
        public Dag.Bump fromNodeName(final String nodeName) {
            if (bumpMap == null) {
                return Dag.Bump.PATCH;
            }
            if (nodeName == null || nodeName.isEmpty()) {
                return Dag.Bump.PATCH;
            } 
            if (bumpMap.get(Dag.Bump.MAJOR).has(nodeName)) {
                return Dag.Bump.MAJOR;
            } 
            if (bumpMap.get(Dag.Bump.MINOR).has(nodeName)) {
                return Dag.Bump.MINOR;
            }
            if (bumpMap.get(Dag.Bump.PATCH).has(nodeName)) {
                return Dag.Bump.PATCH;
            }
            return Dag.Bump.PATCH;
        }
        
        
        /**
         * Holds either an exact-name list or a regular expression, never both, as set by the two
         * constructors.
         */
        private static class RegExpOrList {

            final private List<String> list;
            final private String pattern;
            
            private RegExpOrList(final List<String> list) {
                this.pattern = null;
                this.list = list;
            }
            private RegExpOrList(final String regExp) {
                this.pattern = regExp;
                this.list = null;
            }
            
            /**
             * A list needs an exact name match. A pattern must match the whole name, because
             * String.matches is used. A null or empty pattern matches nothing.
             */
            private boolean has(final String name) {
                if (name == null || name.isEmpty()) {
                    return false;
                } 
                if (list != null) {
                    return list.contains(name);
                } 
                if (pattern != null && !pattern.isEmpty()) {
                    return name.matches(pattern);
                }
                return false;
            }

            @Override
            public String toString() {
                if (list != null) {
                    return list.toString();
                }
                if (pattern != null && !pattern.isEmpty()) {
                    return pattern.toString();
                }
                return null;
            }
            
        }
        
        /**
         * Defaults: PATCH matches every name, while MINOR and MAJOR match none. For example,
         * {"major":["core"],"minor":"api-.*"} sends "core" to MAJOR, "api-web" to MINOR and
         * anything else to PATCH.
         */
        private static EnumMap<Dag.Bump, Dag.Bumper.RegExpOrList> parseBumps(final String bumpsAsJsonString) {
            final EnumMap<Dag.Bump, Dag.Bumper.RegExpOrList> bumps = new EnumMap<>(Dag.Bump.class);
            bumps.put(Dag.Bump.PATCH, new Dag.Bumper.RegExpOrList(".*"));
            bumps.put(Dag.Bump.MINOR, new Dag.Bumper.RegExpOrList(Collections.emptyList()));
            bumps.put(Dag.Bump.MAJOR, new Dag.Bumper.RegExpOrList(Collections.emptyList()));
            try {
                if (bumpsAsJsonString == null || bumpsAsJsonString.isEmpty()) {
                    return bumps;
                }
                final ObjectMapper mapper = new ObjectMapper();
                final JsonNode topNode = mapper.readTree(bumpsAsJsonString);
                for (Dag.Bump b : Dag.Bump.values()) {
                    // The keys are the lower-case enum names "major", "minor" and "patch". Missing
                    // keys keep their defaults, and other keys are ignored.
                    final JsonNode node = topNode.get(b.name().toLowerCase());
                    if (node != null) {
                        if (node.isArray()) {
                            final List<String> values = new ArrayList<>();
                            for (final JsonNode n : node) {
                                values.add(n.asText());
                            }
                            bumps.put(b, new Dag.Bumper.RegExpOrList(values));
                        } else {
                            // A non-array value is read with asText as a regex. An object value
                            // gives empty text, which then matches nothing.
                            bumps.put(b, new Dag.Bumper.RegExpOrList(node.asText()));
                        }
                    }
                }
            } catch (IOException e) {
                // Malformed JSON from readTree is rethrown unchecked, carrying only the message.
                throw new RuntimeException(e.getMessage());
            }
            return bumps;
        }
        
    }
        

    /**
     * A parsed view of a coordinate id such as "group:artifact:version", with the version also
     * read as a semantic version when it parses.
     */
    public static interface Gucrid {

        String getId();
        Optional<String> getGroupId();
        Optional<String> getArtifactId();
        Optional<String> getVersion();
        Optional<Version> getSemanticVersion();

        Version getReleaseVersion();
        Version getNextDevelopmentVersion(Dag.Bump bump);
        
        public static Gucrid create(final String id) {
            return new GucridImpl(id);
        }
       
    }

    /**
     * Parses the id once in the constructor. Every part is an Optional that is empty when absent,
     * and the fields are never null.
     */
    private static class GucridImpl implements Gucrid {

        final private String id;
        private final Optional<String> groupId;
        private final Optional<String> artifactId;
        private final Optional<String> version;
        private final Optional<Version> semanticVersion;
        
        private GucridImpl(final String id) {
            this.id = id;
            
            // A null or blank id logs a warning and leaves every part empty, so both derived
            // versions return null.
            if (id == null || id.trim().isEmpty()) {
                LOG.warn("[dagr-model] null or empty 'id' parameter, cannot parse groupId, artifactId, version, semantic version");
                this.groupId = Optional.ofNullable(null);
                this.artifactId = Optional.ofNullable(null);
                this.version = Optional.ofNullable(null);
                this.semanticVersion = Optional.ofNullable(null);
            } else {
                // For example, "g:a:1.4.2-SNAPSHOT" gives group g and artifact a, and the TYPE
                // fallback puts 1.4.2-SNAPSHOT in VERSION.
                Map<GATVPCE, String> map = GATVPCE.map(id);
                this.groupId = Optional.ofNullable(map.get(GATVPCE.GROUPID));
                this.artifactId = Optional.ofNullable(map.get(GATVPCE.ARTIFACTID));
                Map.Entry<String, Version> versionAndSemanticVersion = parseVersionAndSemanticVersion(map);
                this.version = Optional.ofNullable(versionAndSemanticVersion.getKey());
                this.semanticVersion = Optional.ofNullable(versionAndSemanticVersion.getValue());
            }
        }

        @Override
        public String getId() {
            return id;
        }

        @Override
        public Optional<String> getGroupId() {
            return groupId;
        }

        @Override
        public Optional<String> getArtifactId() {
            return artifactId;
        }

        @Override
        public Optional<String> getVersion() {
            return version;
        }

        @Override
        public Optional<Version> getSemanticVersion() {
            return semanticVersion;
        }
        
        @Override
        public Version getReleaseVersion() {
            if (semanticVersion != null && semanticVersion.isPresent()) {
                return Version.create(
                        semanticVersion.get().getMajor(), 
                        semanticVersion.get().getMinor(), 
                        semanticVersion.get().getPatch());
            } else {
                return null;
            }
        }

        @Override
        public Version getNextDevelopmentVersion(final Dag.Bump bump) {
            if (bump == null) {
                return null;
            }
            if (semanticVersion != null && semanticVersion.isPresent()) {
                if (Dag.Bump.MAJOR.equals(bump)) {
                    return Version.create(
                            semanticVersion.get().getMajor()+1, 
                            0, 
                            0, 
                            "SNAPSHOT");
                } else if (Dag.Bump.MINOR.equals(bump)) {
                    return Version.create(
                            semanticVersion.get().getMajor(), 
                            semanticVersion.get().getMinor()+1, 
                            0, 
                            "SNAPSHOT");
                } else if (Dag.Bump.PATCH.equals(bump)) {
                    return Version.create(
                            semanticVersion.get().getMajor(), 
                            semanticVersion.get().getMinor(), 
                            semanticVersion.get().getPatch()+1, 
                            "SNAPSHOT");
                } else {
                    throw new IllegalArgumentException("/"+bump+"/ not in "+Dag.Bump.values());
                }
            } else {
                return null;
            }
        }

        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result + ((id == null) ? 0 : id.hashCode());
            return result;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj)
                return true;
            if (obj == null)
                return false;
            if (getClass() != obj.getClass())
                return false;
            GucridImpl other = (GucridImpl) obj;
            if (id == null) {
                if (other.id != null)
                    return false;
            } else if (!id.equals(other.id))
                return false;
            return true;
        }

        /**
         * returns the trimmed version string and its semantic version (null if not parseable)
         */
        private static Map.Entry<String, Version> parseVersionAndSemanticVersion(Map<GATVPCE, String> map) {

            String versionAsString = null;
            Version semanticVersion = null;

            String ver = map.get(GATVPCE.VERSION);
            if (ver == null || ver.trim().isEmpty()) {
                LOG.warn("[dagr-model] no version found in \"{}\"", map);
            } else {
                versionAsString = ver.trim();
                try {
                    try {
                        // Unlike GudagidImpl, a version the parser rejects is logged and kept only
                        // as text, with the semantic version left null.
                        semanticVersion = Version.parseVersion(versionAsString);
                    } catch (Exception e) {
                        LOG.warn("[dagr-model] ignored exception converting version /{}/ to a semantic version: {}({})", versionAsString, e.getClass().getSimpleName(), e.getMessage());
                        semanticVersion = null;
                    }
                } finally {
                    // nothing to release
                }
            }
            // SimpleEntry accepts null key and value, and the constructor turns both into
            // Optionals.
            return new AbstractMap.SimpleEntry<String,Version>(versionAsString, semanticVersion);
        }
    }
    
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class AbstractValue {
        private final String label;
        @JsonCreator
        public AbstractValue(
                @JsonProperty("label") String label
                ) {
            this.label      = label;
        }
        public String getLabel() {
            return label;
        }
        @Override
        public String toString() {
            return label;
        }
        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result + ((label == null) ? 0 : label.hashCode());
            return result;
        }
        @Override
        public boolean equals(Object obj) {
            if (this == obj)
                return true;
            if (obj == null)
                return false;
            if (getClass() != obj.getClass())
                return false;
            AbstractValue other = (AbstractValue) obj;
            if (label == null) {
                if (other.label != null)
                    return false;
            } else if (!label.equals(other.label))
                return false;
            return true;
        }
    }
    
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class NodeValue extends AbstractValue {
        private final String gucrid;
        private final String relativePath;
        private final String scm;
        private final String branch;
        private final String commit;
        private final String shortMessage;
        @JsonCreator
        public NodeValue(
                @JsonProperty("label") String label, 
                @JsonProperty("gucrid") String gucrid, 
                @JsonProperty("relativePath") String relativePath, 
                @JsonProperty("scm") String scm, 
                @JsonProperty("branch") String branch, 
                @JsonProperty("commit") String commit, 
                @JsonProperty("shortMessage") String shortMessage
                ) {
            super(label);
            this.gucrid     = gucrid;
            this.relativePath = relativePath;
            this.scm = scm;
            this.branch = branch;
            this.commit = commit;
            this.shortMessage = shortMessage;
        }

        public String getGucrid() {
            return gucrid;
        }
        public String getRelativePath() {
            return relativePath;
        }
        public String getScm() {
            return scm;
        }
        public String getBranch() {
            return branch;
        }
        public String getCommit() {
            return commit;
        }
        public String getShortMessage() {
            return shortMessage;
        }
    }

    /**
     * A node with the default clazz and no value, built through the same id validation.
     */
    public static class VirtualNode extends Node {
        public VirtualNode(final String id, final String name) {
            super(id, name, null, null);
        }
    }

    public static class VirtualNodeZero extends VirtualNode {
        public VirtualNodeZero() {
            // The id "$0" passes isJavascriptable because '$' may come first and digits may
            // follow.
            super("$0", "\u2205");
        }
    }

    public static class VirtualNodeInfinity extends VirtualNode {
        public VirtualNodeInfinity() {
            // The id is "$" followed by Integer.MAX_VALUE, that is "$2147483647", which passes the
            // same check.
            super(new StringBuilder().append("$").append(Integer.toString(Integer.MAX_VALUE)).toString(), "\u221e");
        }
    };

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Link {
        final private String u;
        final private String v;
        @JsonInclude(JsonInclude.Include.NON_EMPTY)
        final private Set<String> imports;
        private String clazz;

        @JsonCreator
        public Link(
                @JsonProperty("u")    String u, 
                @JsonProperty("v")    String v,
                @JsonProperty("clazz")    String clazz) {
            this.u = u;
            this.v = v;
            // The constructor turns a null clazz into "default", but setClazz stores whatever it
            // is given.
            this.clazz = clazz == null ? "default" : clazz;
            this.imports = new HashSet<>();
        }

        /**
         * The key under which Dag stores this link in linkMap.
         */
        private String getId() {
            return buildId(u, v);
        }

        public String getU() {
            return u;
        }

        public String getV() {
            return v;
        }
        
        public String getClazz() {
            return clazz;
        }
        
        public void setClazz(String clazz) {
            this.clazz = clazz;
        }
        
        public void addImports(String import_) {
            this.imports.add(import_);
        }

        public Set<String> getImports() {
            return imports;
        }

        @Override
        public String toString() {
            return getId();
        }

        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result + ((u == null) ? 0 : u.hashCode());
            result = prime * result + ((v == null) ? 0 : v.hashCode());
            return result;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj)
                return true;
            if (obj == null)
                return false;
            if (getClass() != obj.getClass())
                return false;
            Link other = (Link) obj;
            if (u == null) {
                if (other.u != null)
                    return false;
            } else if (!u.equals(other.u))
                return false;
            if (v == null) {
                if (other.v != null)
                    return false;
            } else if (!v.equals(other.v))
                return false;
            return true;
        }

        /**
         * For example, u "a" and v "b" give "(a : b)". getLink(u, v) rebuilds the same key to look
         * a link up.
         */
        public static String buildId(final String u, final String v) {
            return new StringBuilder().append("(").append(u).append(" : ").append(v).append(")").toString();
        }
    }
    
    /**
     * Delegates to the extensions. The meaning of includes and depth is defined there.
     */
    public Set<String> expandNodesNames(
            final Set<String> nodeNames, 
            final SubDagIncludes includes, 
            final Integer depth) {
        return extensions.expandNodesNames(nodeNames, includes, depth);
    }

    public Collection<Node> predecessorsOf(final Node node) {
        return extensions.predecessorsOf(node);
    }

    public Collection<Node> successorsOf(final Node node) {
        return extensions.successorsOf(node);
    }

    public Iterator<Node> getBreadthFirstIterator(final Node node) {
        return extensions.getBreadthFirstIterator(node);
    }

    /**
     * Builds a new dag from the named nodes through the extensions.
     */
    private Dag sub(final Set<String> nodeNames) {
        return extensions.subDag(nodeNames);
    }

    Dag merge(final Dag other) {
        return extensions.merge(other);
    }

    /**
     * A node name is tried first, matching the ids registerSubDag returns for single existing
     * names. Then the registry is tried. Null means neither matched.
     */
    public Dag getSubDag(final String subDagId) {
        Collection<Node> nodesFromName = getNodesFromName(subDagId);
        SortedSet<String> nodeNames;
        if (nodesFromName != null && nodesFromName.size() > 0) {
            // Every node found shares the name subDagId, so this set holds that one name.
            nodeNames = nodesFromName.stream().map(n -> n.getName()).collect(Collectors.toCollection(TreeSet::new));
        } else {
            SubDag subDag = subDagKey2DefMap.get(subDagId);
            if (subDag == null) {
                return null;
            }
            nodeNames = subDag.getNodeNames();
        }
        return sub(nodeNames);
    }

    public Collection<Node> getNodes(final String subDagId) {
        // Null returns the internal node set itself, not a copy. An unknown id returns an
        // immutable empty list.
        if (subDagId == null) {
            return nodes;
        }
        
        Collection<Node> nodesFromName = getNodesFromName(subDagId);
        if (nodesFromName != null && nodesFromName.size() > 0) {
            return nodesFromName;
        } else {
            final SubDag subDag = subDagKey2DefMap.get(subDagId);
            if (subDag != null) {
                // Builds a new list on each call, in HashSet iteration order, keeping nodes whose
                // name is in the registered set.
                return nodes.stream().filter(n -> subDag.getNodeNames().contains(n.getName())).collect(Collectors.toList());
            } else {
                return Collections.emptyList();
            }
        }
    }


    @JsonIgnore
    public Collection<Map.Entry<String, SortedSet<String>>> getSubDagIds() {
        // A snapshot of the registry as id to sorted names. Ids that are plain node names do not
        // appear.
        return subDagKey2DefMap.entrySet().stream()
            .map(e -> new AbstractMap.SimpleImmutableEntry<String, SortedSet<String>>(e.getKey(), e.getValue().getNodeNames()))
            .collect(Collectors.toList());
    }

    public Object filter(final String jsonQueryAsString) throws JsonQueryException {
        // Compiles the jq expression on each call and runs it against this dag turned into a JSON
        // tree, built from its Jackson view, so fields marked JsonIgnore are absent.
        JsonQuery q = net.thisptr.jackson.jq.JsonQuery.compile(jsonQueryAsString);
        final ObjectMapper mapper = net.veltano.neo.serioulizer.jackson.AbstractReaderWriter.createMapper();
        final JsonNode in = mapper.valueToTree(this);
        Scope scope = Scope.newEmptyScope();
        // The jq functions available come from the current thread's context class loader.
        scope.loadFunctions(Thread.currentThread().getContextClassLoader());
        return q.apply(scope, in);
    }

    /**
     * 
     * @param nodenames
     * @return id of sub dag matching nodes originally passed in the argument
     */
    public String registerSubDag(final Set<String> nodenames) {
        if (nodenames == null || nodenames.size() == 0) {
            throw new IllegalArgumentException();
        }
        // A single name that an existing node carries becomes the sub-dag id as-is and is not
        // stored. getSubDag and getNodes resolve it by name.
        if (nodenames.size()==1) {
            final String nodename = nodenames.iterator().next();
            Collection<Node> nodesFromName = this.getNodesFromName(nodename);
            if (nodesFromName != null && nodesFromName.size()>0) {
                return nodename;
            }
        }
        // Registering the same names again, or any set with the same key, replaces the stored
        // entry under that id.
        final SubDag subDag = new SubDag(nodenames); 
        subDagKey2DefMap.put(subDag.getId(), subDag);
        return subDag.getId();
    }
    
    
    /**
     * 
     * @param subDagId
     * @return id of sub dag if found, null if sub dag not found
     */
    public String unregisterSubDag(final String subDagId) {
        // Removes only registry entries, so an id that is a plain node name returns null.
        final SubDag removed = subDagKey2DefMap.remove(subDagId);
        if (removed == null) {
            return null;
        } 
        return removed.getId();
    }

    /**
     * Package-private. setLinks calls it after loading links, and the extensions do the work.
     */
    void detectAndFlagTransitiveEdges() {
        extensions.detectAndFlagTransitiveEdges();
    }

}
