/*
 * Loads DAG definitions from the document service's /dags directory into a concurrent map keyed by
 * DAG name. Each definition is wrapped with its optional aliases and cleaner properties and its
 * saved sub-DAGs into a DagOnSteroids, which also owns the per-scope cleaners and buses. A reload
 * of all DAGs or of one DAG runs under a single lock. It notifies java.util.Observable observers
 * twice: once before the map changes (TRUE for a full reload, the name for a single one) and once
 * after, with the collected errors. Initialisation builds the JSON serializer from the injected
 * Serioulizer, performs a full load, then registers the instance in the DagBerk holder.
 */
package net.veltano.neo.dagr;

import com.fasterxml.jackson.core.type.TypeReference;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Path;
import java.nio.file.PathMatcher;
import java.nio.file.Paths;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Observable;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;
import javax.enterprise.context.ApplicationScoped;
import javax.enterprise.context.Initialized;
import javax.enterprise.event.Observes;
import javax.inject.Inject;
import javax.inject.Singleton;

import net.veltano.neo.dagr.DagOnSteroids.DagCleaner;
import net.veltano.neo.dagr.bus.Bus;
import net.veltano.neo.dagr.model.Dag;
import net.veltano.neo.dagr.model.Dag.Node;
import net.veltano.neo.geppaequo.document.DocumentHelper;
import net.veltano.neo.geppaequo.document.impl.DocumentHelperFactory;
import net.veltano.neo.serioulizer.Serioulizer;
import net.veltano.neo.serioulizer.jackson.SeriousReaderWriter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Observable collection of the dags loaded from the document service
 * 
 */
@Singleton
public class Dags extends Observable {

    @Inject
    private Serioulizer serioulizer;

    /**
     * Built in postConstruct from the injected serioulizer, so it is null until injection
     * completes and no read or write can happen earlier.
     */
    private SeriousReaderWriter<Dag> serializer;

    private final Logger log = LoggerFactory.getLogger(Dags.class);

    private final FileSystem fileSystem = FileSystems.getDefault();

    private final String DAGS_DIRECTORY = "/dags";

    private final DocumentHelper documentHelper = DocumentHelperFactory.DOCUMENTHELPERFACTORY
            .getDocumentHelper();

    /**
     * Serialises loadDags and loadDag against each other. The getters read the map without taking
     * it and may see a partially reloaded set.
     */
    private final Lock lockOnIO = new ReentrantLock();

    /**
     * Keyed by the name read from each DAG's JSON, so two sources declaring the same name leave
     * only the last loaded one.
     */
    private final Map<String, DagOnSteroids> map = new ConcurrentHashMap<>();

    Dags() {
    }

    @PostConstruct
    void postConstruct() {

        this.serializer = new SeriousReaderWriter<>(new TypeReference<Dag>() {
        }, serioulizer);

        loadDags();

        // Registered after the first load, so code using the holder sees an already populated
        // instance.
        DagBerk.PROFOND_DESESPOIR.cdiEstDeLaMerdeEnPot(this);
    }

    /**
     * Observing the application's start makes CDI create this bean then, so the dags load at start.
     */
    void onStart(@Observes @Initialized(ApplicationScoped.class) Object start) {
    }

    public Set<String> getDagNames() {

        // Returns the map's live key view, which changes as reloads clear and refill the map.
        return map.keySet();

    }

    public Collection<DagOnSteroids> getDagOnSteroidss() {

        return map.values();

    }

    public List<Dag> getDAGs() {

        return map.values().stream().map(b -> b.getDag())
                .collect(Collectors.toList());

    }

    public DagOnSteroids getDagOnSteroids(String dagkey) {

        return map.get(dagkey);

    }

    public Dag getDAG(String dagkey) {

        DagOnSteroids dagOnSteroids = map.get(dagkey);
        return dagOnSteroids == null ? null : dagOnSteroids.getDag();

    }

    /**
     * Returns null when the DAG name is unknown or it has no cleaner for the given scope.
     */
    public Bus<Node, Scope> getBus(String dagkey, Scope scope) {

        final DagOnSteroids dagOnSteroids = map.get(dagkey);
        if (dagOnSteroids == null) {
            return null;
        }
        final DagCleaner dagCleaner = dagOnSteroids.getDagCleaner(scope);
        if (dagCleaner == null) {
            return null;
        }
        return dagCleaner.getBus();
    }

    /**
     * Reload from source all dags
     */
    public Collection<Map.Entry<String, Collection<Map.Entry<String, String>>>> loadDags() {

        lockOnIO.lock();
        try {

            final Collection<Map.Entry<String, Collection<Map.Entry<String, String>>>> allExceptions = new ArrayList<>();

            // Observers receive TRUE before the map is cleared, so they can drop anything they
            // derived from the old DAGs.
            setChanged();
            notifyObservers(Boolean.TRUE);

            // Cleared before the sources are listed, so if listing fails the map stays empty until
            // the next successful load.
            map.clear();

            List<Path> sources;
            try {
                sources = privateGetDagSources();
            } catch (Exception e) {
                Collection<Map.Entry<String, String>> bigError = new ArrayList<>();
                bigError.add(tuple(e.getClass().getSimpleName(), e
                        .getMessage()));
                // A listing failure is reported under an empty key because no DAG name is known
                // yet.
                allExceptions.add(tuple("", bigError));
                return allExceptions;
            }

            for (Path source : sources) {

                final PathMatcher matcher = fileSystem
                        .getPathMatcher("regex:^.*\\.(properties|yml|hbs|gitmodules|xml|pom)$");

                if (!matcher.matches(source.getFileName())) {

                    // Every non-excluded source contributes one entry, even on success (with an
                    // empty error collection), so the result has one entry per attempted DAG.
                    allExceptions.add(privateLoadDag(null, source));
                }
            }

            setChanged();
            notifyObservers(allExceptions);

            return allExceptions;

        } finally {
            lockOnIO.unlock();
        }

    }

    /**
     * reload from source a single dag
     * 
     * @param dagName
     *            field "name" of Dag object
     * @return key is the name of the DAG (useful in the case of load failure)
     *         and value is the collection of exceptions met while loading
     */
    public Entry<String, Collection<Entry<String, String>>> loadDag(
            final String dagName) {

        lockOnIO.lock();
        try {

            setChanged();
            notifyObservers(dagName);

            Path source = null;

            // An already loaded DAG is reloaded from the path it recorded. An unknown name forces
            // a scan that parses every source until one declares that name.
            Dag dag = getDAG(dagName);
            if (dag != null) {
                source = Paths.get(dag.getSource());
            } else {
                try {
                    source = privateLocateSourceWithDagName(dagName);
                } catch (IOException e) {
                    Collection<Map.Entry<String, String>> exceptions = new ArrayList<>();
                    exceptions.add(tuple(e.getClass().getSimpleName(), e
                            .getMessage()));
                    // Returns before privateLoadDag and without the second notification, so
                    // observers only get the name they were sent at the start.
                    return tuple(dagName, exceptions);
                }
            }

            Entry<String, Collection<Entry<String, String>>> thisDagExceptions = privateLoadDag(
                    dagName, source);

            setChanged();
            notifyObservers(thisDagExceptions);

            return thisDagExceptions;

        } finally {
            lockOnIO.unlock();
        }
    }

    /////////////////////////////////////////

    private class PropertiesAndExceptions {
        /**
         * Stays null when the file is missing or fails to parse; DagOnSteroids receives that null.
         */
        Map<String, String> properties;
        final Collection<Map.Entry<String, String>> exceptions = new ArrayList<>();

        void load(Path propertiesPath) {
            try {

                try (InputStream inputStream = documentHelper
                        .getInputStream(propertiesPath)) {

                    // A missing file is thrown here but caught by the outer catch, which only logs
                    // it, so an absent properties file is never reported as an error.
                    if (inputStream == null) {
                        throw new IOException("no [" + propertiesPath
                                + "] in document service");
                    }

                    try {
                        Properties properties = new Properties();
                        properties.load(new InputStreamReader(inputStream,
                                "UTF-8"));

                        this.properties = properties
                                .entrySet()
                                .stream()
                                .collect(
                                        Collectors.toMap(
                                                entry -> entry.getKey()
                                                        .toString(),
                                                entry -> entry.getValue()
                                                        .toString()));

                    } catch (Exception ex) {
                        // Only parse failures reach the caller's error list, labelled with the
                        // file name.
                        exceptions.add(tuple(propertiesPath.getFileName()
                                .toString(), ex.getClass().getSimpleName()
                                + " - " + ex.getMessage()));
                        properties = null;
                    }
                    
                }

            } catch (Exception ignored) {
                log.info("ignored exception {} {}",
                        ignored.getClass().getSimpleName(), ignored.getMessage());
                properties = null;
            }

        }
    }

    private Entry<String, Collection<Entry<String, String>>> privateLoadDag(
            String dagName, Path source) {

        // Precondition: both callers resolve a path before calling, so a null is a programming
        // error and not collected.
        if (source == null) {
            throw new IllegalArgumentException("source must be not null");
        }

        Collection<Map.Entry<String, String>> exceptions = new ArrayList<>();

        try {

            // If reading fails, the catch below records the error before the old entry is removed,
            // so the previously loaded version of this DAG stays in the map.
            Dag dag = serializer.read(source);
            // Stored so that loadDag can reload this DAG from the same path.
            dag.setSource(source.toString());

            if (dagName == null) {
                dagName = dag.getName();
            }

            // The old entry is removed before the companions are loaded, so a failure in loadSubs
            // or the constructor leaves this DAG absent from the map.
            map.remove(dagName);

            // Companion files sit beside the JSON, e.g. "/dags/a.json" gives index 7, base
            // "/dags/a" and "/dags/a.aliases.properties". A path without ".json" gets the suffix
            // appended to the full path.
            int indexJsonExtension = source.toString().lastIndexOf(".json");

            Path sourceWithoutJSONExtensionIFAny;
            if (indexJsonExtension > 0) {
                sourceWithoutJSONExtensionIFAny = Paths.get(source.toString()
                        .substring(0, indexJsonExtension));
            } else {
                sourceWithoutJSONExtensionIFAny = source;
            }

            PropertiesAndExceptions aliasesPAE = new PropertiesAndExceptions();
            aliasesPAE.load(Paths.get(sourceWithoutJSONExtensionIFAny
                    + ".aliases.properties"));
            if (aliasesPAE.exceptions != null && aliasesPAE.exceptions.size() > 0) {
                exceptions.addAll(aliasesPAE.exceptions);
            }

            PropertiesAndExceptions cleanerPAE = new PropertiesAndExceptions();
            cleanerPAE.load(Paths.get(sourceWithoutJSONExtensionIFAny
                    + ".cleaner.properties"));
            if (cleanerPAE.exceptions != null && cleanerPAE.exceptions.size() > 0) {
                exceptions.addAll(cleanerPAE.exceptions);
            }

            loadSubs(dag);

            // Stored under the name in the JSON, which for loadDag may differ from the name used
            // in the remove above.
            map.put(dag.getName(), new DagOnSteroids(dag, aliasesPAE.properties, cleanerPAE.properties));

        } catch (Exception e) {
            exceptions.add(tuple(e.getClass().getSimpleName(), e.getMessage()));
        }

        // When reading failed on a full reload no name is known, so the file name keys the errors.
        return tuple(
                dagName != null ? dagName : source.getFileName().toString(),
                exceptions);
    }

    public Path saveSub(Dag dag, String subDagId, String description) throws IOException {

        // For DAG "etl", description "nightly" and id "42" this is "/dags/etl/subs/nightly__42".
        final Path path = Paths.get(
                DAGS_DIRECTORY, dag.getName(), "subs", description + "__" + subDagId);

        List<String> nodes = dag
                .getNodes(subDagId)
                .stream()
                .map(n -> n.getName())
                .collect(Collectors.toList());

        // Names are written sorted, one per line with a trailing newline, so the same sub-DAG
        // always produces identical content.
        Collections.sort(nodes);

        StringWriter sw = new StringWriter();
        for (String node: nodes) {
            sw.write(node);
            sw.write('\n');
        }

        documentHelper.write(path, Serioulizer.createStream(sw.toString()));
        
        return path;
    }

    private void loadSubs(Dag dag) throws IOException {

        List<Path> subs = Collections.emptyList();

        // A missing or unlistable subs directory means the DAG simply has no saved sub-DAGs; an
        // error reading a listed file still propagates.
        try {
            subs = documentHelper.list(
                    Paths.get(DAGS_DIRECTORY, dag.getName(), "subs"));
        } catch (Exception ignored) {
            // doesn't exists => that could happen
            return;
        }
        
        for (Path sub : subs) {
            final String nodeNamesAsString = Serioulizer.read(documentHelper.getInputStream(sub));
            // String.split drops the trailing empty string left by saveSub's final newline, and
            // the set removes any duplicate names.
            final Set<String> nodeNames = new HashSet<>(Arrays.asList(nodeNamesAsString.split("\n")));
            dag.registerSubDag(nodeNames);
        };
    }

    void packageDumpDag(Path path, Dag dag) throws IOException {
        serializer.write(path, dag);
    }

    private <T> Entry<String, T> tuple(String key, T value) {
        return new AbstractMap.SimpleImmutableEntry<>(key, value);
    }

    /**
     * Parses each DAG source in turn until one declares the requested name. Otherwise it throws an
     * IOException listing the scanned file names, which loadDag turns into that name's error
     * entry.
     */
    private Path privateLocateSourceWithDagName(String dagName)
            throws IOException {
        List<Path> sources = privateGetDagSources();
        for (Path source : sources) {
            Dag dag = serializer.read(source);
            if (dag.getName().equals(dagName)) {
                return source;
            }
        }
        List<String> fileNames = sources
                .stream()
                .map(s -> s.getFileName().toString())
                .collect(Collectors.toList());
        throw new IOException("no dag with name /" + dagName + "/ found in "
                + fileNames);
    }

    private List<Path> privateGetDagSources() throws IOException {
        List<Path> potentials = documentHelper.list(Paths
                .get(DAGS_DIRECTORY));
        List<Path> sources = new ArrayList<>();

        // Companion and auxiliary files are skipped by extension, judged on the file name alone.
        final PathMatcher extExclude = fileSystem
                .getPathMatcher("regex:^.*\\.(properties|yml|hbs|gitmodules|xml|pom|txt)$");
        // Any path with a "subs" directory segment, e.g. "/dags/etl/subs/nightly__42", is skipped
        // so saved sub-DAGs are not parsed as DAGs.
        final PathMatcher dirExclude = fileSystem
                .getPathMatcher("regex:^.*[\\/\\\\]+(subs)[\\/\\\\]+.*$");

        for (Path source : potentials) {
            if (extExclude.matches(source.getFileName())) continue;
            if (dirExclude.matches(source)) continue;
            sources.add(source);
        }
        return sources;
    }
}
