/*
 * Loads DAG definitions from the "/dags" directory of the document helper and keeps them in a
 * concurrent map keyed by DAG name. Each DAG is wrapped in a DagOnSteroids together with its
 * optional aliases and cleaner properties files. Full and single reloads are serialized by one
 * lock and announce themselves to observers before starting and again with their error report when
 * done. Read accessors take no lock. The first load runs when the enum instance builds its Dags
 * field.
 */
package net.veltano.neo.dagr;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Path;
import java.nio.file.PathMatcher;
import java.nio.file.Paths;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.stream.Collectors;

import net.veltano.neo.dagr.bus.Bus;
import net.veltano.neo.dagr.model.Dag;
import net.veltano.neo.dagr.model.DagDocumentSerializer;
import net.veltano.neo.geppaequo.document.impl.DocumentHelperFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>DAGs are loaded when the singleton instance is created</p>
 */
public enum DagsSingleton {

    INSTANCE;

    public final Dags dags = new Dags();

    public static class Dags extends Observable {

        private final static Logger log = LoggerFactory.getLogger(Dags.class);
        private final static FileSystem fileSystem = FileSystems.getDefault();
        private final static DagDocumentSerializer serializer = new DagDocumentSerializer();
        private static final String DAGS_DIRECTORY = "/dags";

        /**
         * Held only by loadDags and loadDag, so two reloads never interleave; readers can still
         * see the map while it is cleared and refilled.
         */
        private final Lock lockOnIO = new ReentrantLock();
        private final Map<String, DagOnSteroids> map = new ConcurrentHashMap<>();

        Dags() {
            loadDags();
        }

        /**
         * Live view of the concurrent map's keys, so later reloads show through it.
         */
        public Set<String> getDagNames() {
            return map.keySet();
        }

        public Collection<DagOnSteroids> getDagOnSteroidss() {  return map.values(); }

        public List<Dag> getDAGs() {
            return map.values().stream().map(b -> b.getDag()).collect(Collectors.toList());
        }

        public DagOnSteroids getDagOnSteroids(String dagkey) { return map.get(dagkey); }

        public Dag getDAG(String dagkey) {
            DagOnSteroids dagOnSteroids = map.get(dagkey);
            return dagOnSteroids == null ? null : dagOnSteroids.getDag();
        }

        /**
         * Null when the DAG name is unknown or the DAG has no cleaner for this scope.
         */
        public Bus<Dag.Node, Scope> getBus(String dagkey, Scope scope) {
            DagOnSteroids dagOnSteroids = map.get(dagkey);
            if (dagOnSteroids == null) {
                return null;
            }

            DagOnSteroids.DagCleaner dagCleaner = dagOnSteroids.getDagCleaner(scope);
            if (dagCleaner == null) {
                return null;
            }
            return dagCleaner.getBus();
        }

        /**
         * Returns one entry per loaded source, keyed by DAG name or, if reading failed, by file
         * name, with a possibly empty list of (error type, message) pairs; a failure to list the
         * directory yields a single entry with an empty key instead.
         */
        public Collection<Map.Entry<String, Collection<Map.Entry<String, String>>>> loadDags() {
            lockOnIO.lock();
            try {
                Collection<Map.Entry<String, Collection<Map.Entry<String, String>>>> allExceptions = new ArrayList<>();
                setChanged();
                // Observers receive TRUE before the map is emptied and the exception collection
                // once loading ends, so they can tell start from finish.
                notifyObservers(Boolean.TRUE);
                // Every DAG is dropped first, so a source that no longer loads leaves no stale
                // entry behind.
                map.clear();
                List<Path> sources = null;
                try {
                    sources = privateGetDagSources();
                } catch (Exception e) {
                    Collection<Map.Entry<String, String>> bigError = new ArrayList<>();
                    bigError.add(tuple(e.getClass().getSimpleName(), e.getMessage()));
                    allExceptions.add(tuple("", bigError));
                    return allExceptions;
                }
                for (Path source : sources) {
                    PathMatcher matcher = fileSystem.getPathMatcher("regex:^.*\\.(properties|yml|hbs|gitmodules|xml|pom)$");
                    if (matcher.matches(source.getFileName())) {
                        continue;
                    }
                    // Added even when empty, so callers get one result per attempted source.
                    allExceptions.add(privateLoadDag(null, source));
                }
                setChanged();
                notifyObservers(allExceptions);
                return allExceptions;
            } finally {
                lockOnIO.unlock();
            }
        }

        /**
         * Observers are told the DAG name first; an already loaded DAG is reread from its recorded
         * source, an unknown one is found by reading every source until a name matches.
         */
        public Map.Entry<String, Collection<Map.Entry<String, String>>> loadDag(String dagName) {
            lockOnIO.lock();
            try {
                setChanged();
                notifyObservers(dagName);
                Dag dag = getDAG(dagName);
                final Path source;
                if (dag != null) {
                    source = Paths.get(dag.getSource());
                } else {
                    try {
                        source = privateLocateSourceWithDagName(dagName);
                    } catch (IOException e) {
                        Collection<Map.Entry<String, String>> exceptions = new ArrayList<>();
                        exceptions.add(tuple(e.getClass().getSimpleName(), e.getMessage()));
                        return tuple(dagName, exceptions);
                    }
                }
                Map.Entry<String, Collection<Map.Entry<String, String>>> thisDagExceptions = privateLoadDag(dagName, source);
                setChanged();
                notifyObservers(thisDagExceptions);
                return thisDagExceptions;
            } finally {
                lockOnIO.unlock();
            }
        }

        /**
         * After load, properties is null when the file is missing, unreadable or unparsable; only
         * parse failures are recorded in exceptions, the rest are just logged.
         */
        private class PropertiesAndExceptions {
            PropertiesAndExceptions() {}
            Map<String, String> properties;
            final Collection<Map.Entry<String, String>> exceptions = new ArrayList<>();

            void load(Path propertiesPath) {
                try (InputStream inputStream = DocumentHelperFactory.DOCUMENTHELPERFACTORY.getDocumentHelper().getInputStream(propertiesPath)) {
                    // Turned into an exception so a missing file ends in the outer catch and is
                    // only logged, not reported.
                    if (inputStream == null) {
                        throw new IOException("no [" + propertiesPath + "] in document service");
                    }
                    try {
                        Properties properties = new Properties();
                        properties.load(new InputStreamReader(inputStream, "UTF-8"));
                        this.properties = properties.entrySet()
                                .stream()
                                .collect(
                                        Collectors.toMap(
                                                entry -> entry.getKey().toString(), 
                                                entry -> entry.getValue().toString()
                                        )
                                );
                    } catch (Exception loadException) {
                        // Key is the file name, value "ExceptionType - message".
                        exceptions.add(tuple(
                                propertiesPath.getFileName().toString(),
                                loadException.getClass().getSimpleName()
                                + " - " + loadException.getMessage()
                        ));
                        this.properties = null;
                    }
                } catch (Exception ignored) {
                    // missing or unreadable properties files are only logged
                    log.info("ignored exception {} {}", ignored.getClass().getSimpleName(), ignored.getMessage());
                    this.properties = null;
                }
            }
        }

        /**
         * The read DAG is stored under its own name; dagName only decides which entry is removed
         * beforehand and which key the result carries.
         */
        private Map.Entry<String, Collection<Map.Entry<String, String>>> privateLoadDag(String dagName, Path source) {
            if (source == null) {
                throw new IllegalArgumentException("source must be not null");
            }
            Collection<Map.Entry<String, String>> exceptions = new ArrayList<>();
            try {
                Dag dag = serializer.read(source);
                if (dagName == null) {
                    dagName = dag.getName();
                }
                // If reading fails the old entry stays; if a later step fails, the entry has
                // already been removed.
                map.remove(dagName);
                final Path sourceWithoutJSONExtensionIFAny;
                // The companion file names are built from the source minus ".json":
                // "/dags/build.json" gives "/dags/build.aliases.properties", while
                // "/dags/build.dag" gives "/dags/build.dag.aliases.properties"; lastIndexOf also
                // matches ".json" inside the name, so "/dags/a.json.bak" becomes "/dags/a".
                int indexJsonExtension = source.toString().lastIndexOf(".json");
                if (indexJsonExtension > 0) {
                    sourceWithoutJSONExtensionIFAny = Paths.get(
                            source.toString().substring(0, indexJsonExtension)
                    );
                } else {
                    sourceWithoutJSONExtensionIFAny = source;
                }
                PropertiesAndExceptions aliasesPAE = new PropertiesAndExceptions();
                aliasesPAE.load(Paths.get(sourceWithoutJSONExtensionIFAny + ".aliases.properties"));
                if (aliasesPAE.exceptions != null && aliasesPAE.exceptions.size() > 0) {
                    exceptions.addAll(aliasesPAE.exceptions);
                }

                PropertiesAndExceptions cleanerPAE = new PropertiesAndExceptions();
                cleanerPAE.load(Paths.get(sourceWithoutJSONExtensionIFAny + ".cleaner.properties"));
                if (cleanerPAE.exceptions != null && cleanerPAE.exceptions.size() > 0) {
                    exceptions.addAll(cleanerPAE.exceptions);
                }
                // The DAG is stored even when one or both properties maps are null.
                map.put(dag.getName(), new DagOnSteroids(dag, aliasesPAE.properties, cleanerPAE.properties));
            } catch (Exception e) {
                // Any failure, including a parse error of the DAG itself, is reported in the
                // result instead of propagating.
                exceptions.add(tuple(e.getClass().getSimpleName(), e.getMessage()));
            }
            // Falls back to the file name when no name was given and the DAG could not be read.
            return tuple(dagName != null ? dagName : source.getFileName().toString(), exceptions);
        }

        static void packageDumpDag(Path path, Dag dag) throws IOException {
            serializer.write(path, dag);
        }

        /**
         * Immutable pair used for every name-to-errors and type-to-message entry in the reports.
         */
        private static <T> Map.Entry<String, T> tuple(String key, T value) {
            return new AbstractMap.SimpleImmutableEntry<>(key, value);
        }

        /**
         * Returns the first source, in listing order, whose DAG name equals dagName; the error
         * lists all inspected file names.
         */
        private Path privateLocateSourceWithDagName(String dagName) throws IOException {
            List<Path> sources = privateGetDagSources();
            for (Path source : sources) {
                Dag dag = serializer.read(source);
                if (dag.getName().equals(dagName)) {
                    return source;
                }
            }
            List<String> fileNames = sources.stream().map( s -> s.getFileName().toString() ).collect(Collectors.toList());
            throw new IOException("no dag with name /" + dagName + "/ found in " + fileNames);
        }

        private List<Path> privateGetDagSources() throws IOException {
            // Listed through the document helper, not the local file system; the extension filter
            // keeps companion files such as "build.cleaner.properties" from being parsed as DAGs.
            List<Path> potentials = DocumentHelperFactory.DOCUMENTHELPERFACTORY.getDocumentHelper().list(Paths.get(DAGS_DIRECTORY));
            List<Path> sources = new ArrayList<>();
            PathMatcher matcher = fileSystem.getPathMatcher("regex:^.*\\.(properties|yml|hbs|gitmodules|xml|pom)$");
            for(Path source: potentials) {
                if (matcher.matches(source.getFileName())){ continue; }
                sources.add(source);
            }
            return sources;
        }
    }

}
