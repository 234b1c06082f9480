/*
 * Holds, as one shared instance, the dags read from the /dags document folder and the user-to-dag
 * subscriptions read from /.dagr/userdagtuples.json. load() must run before any other instance
 * method, since it creates the maps that every lookup uses. It parses each .json dag, flags its
 * transitive links, and keeps the dag both as a Dag and as a DagJGraphT under its file name.
 * subscribe and unsubscribe change two mirrored subscription multimaps and then rewrite the whole
 * subscription file. All public instance methods synchronize on the one instance, so loads and
 * subscription changes do not interleave.
 */
package net.veltano.neo.dagr;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Multimap;
import com.google.common.net.MediaType;

import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.veltano.neo.dagr.jgrapht.DagJGraphT;
import net.veltano.neo.dagr.model.Dag;
import net.veltano.neo.dagr.model.DagDocumentSerializer;
import net.veltano.neo.geppaequo.cmis.ECMHelper;
import net.veltano.neo.geppaequo.document.DocumentHelper;

/**
 * 
 * Access to dags and user-dags subscriptions
 *
 */
public class Dags {
    /**
     * Shared by every instance and by the static dumpDag, so dags are read and written with the
     * same serialization.
     */
    private static DagDocumentSerializer serializer  = new DagDocumentSerializer();
    
    /**
     * Dags keyed by their file name as listed, with case kept; null until load() runs, and
     * replaced wholesale by each load.
     */
    private Map<String,         Dag       > dagmap   = null;
    /**
     * Graph views of the same dags under the same keys as dagmap, built after transitive links
     * were flagged.
     */
    private Map<String,         DagJGraphT> graphmap = null;
    /**
     * user2dags and dag2users hold the same pairs seen from each side; every change puts or
     * removes a pair in both.
     */
    private Multimap<String,    String>     user2dags    = null;
    private Multimap<String,    String>     dag2users    = null;
    private ObjectMapper                    mapper   = new ObjectMapper();
    /**
     * Its file name also keeps the subscription file out of the dag scan in load(), should it sit
     * under /dags.
     */
    private Path                            userDagTuplesPath = Paths.get("/.dagr/userdagtuples.json");
    /**
     * Set when load() opened the subscription file but could not read it, so that it is not
     * overwritten from the empty maps.
     */
    private boolean                         userDagTuplesUnread = false;
    
    private static Dags instance = null;
    
    /**
     * Lazily creates the single instance; synchronizing on the class keeps two first callers from
     * creating two.
     */
    public static synchronized Dags getInstance() {
        if(instance==null) {
            instance = new Dags();
        }
        return instance;
    }
    
    private Dags() {
        // Indented output and dropped null fields shape the subscription file, so a tuple whose
        // dag is null is written with its user only.
        mapper.enable(SerializationFeature.INDENT_OUTPUT);
        mapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
    }
    
    public synchronized Collection<Dag> getDAGs() {
        // Returns the HashMap's live view, so a later load(), which replaces dagmap, leaves
        // callers holding the old map's view.
        return dagmap.values();
    }

    public synchronized Set<String> getDAGKeys() {
        return dagmap.keySet();
    }

    public synchronized Dag getDAG(String dagkey) {
        return dagmap.get(dagkey);
    }
    
    public synchronized DagJGraphT getDAG2(String dagkey) {
        return graphmap.get(dagkey);
    }
    
    public synchronized List<Dag> getUserDAGs(String username) {
        // Guava multimaps return an empty collection for an unknown user, so this yields an empty
        // list rather than null.
        Collection<String> thisUserDags = user2dags.get(username);
        List<Dag> ret = new ArrayList<>(thisUserDags.size());
        
        // A subscription whose dag is not loaded, for example one whose file has left /dags, is
        // skipped silently.
        for(String dagkey : thisUserDags) {
            Dag dag = dagmap.get(dagkey);
            if(dag != null)
                ret.add(dag);
        }
        
        return ret;
    }
    
    public synchronized List<Map.Entry<String,String>> load() {
        List<Map.Entry<String,String>> exceptions = Lists.newArrayList();
        
        // Fresh maps on every call drop all dags and subscriptions from the previous load before
        // anything is read.
        dagmap     = new HashMap<>();
        graphmap   = new HashMap<>();
        user2dags  = ArrayListMultimap.create();
        dag2users  = ArrayListMultimap.create();
        
        final Path path = Paths.get("/dags");
        final List<Path> sources;
        
        try {
            sources = DocumentHelper.list(path);
        } catch (Exception e) {
            exceptions.add(new AbstractMap.SimpleImmutableEntry<String, String>(
                    path.toString(),
                    e.getClass().getSimpleName() + " - " + e.getMessage()));
            return exceptions;
        }
        
        for(Path source : sources) {
            try { 
                String lowerCaseFileName = source.getFileName().toString().toLowerCase();
                // The names are compared in lower case, so "A.JSON" is read while "notes.txt" and
                // the subscription file are skipped.
                if( lowerCaseFileName.endsWith(userDagTuplesPath.getFileName().toString()) ||
                   !lowerCaseFileName.endsWith(".json")) {
                    continue; 
                }
                
                Dag           tmpDag         = serializer.read(source);
                // A null result is skipped without adding an error entry.
                if(tmpDag == null) continue;
                
                // detectAndFlagTransitiveEdges styles this Dag object in place and returns it, so
                // the source and key set next land on the flagged dag.
                Dag           dag            = new DagJGraphT(tmpDag).detectAndFlagTransitiveEdges();
                                              dag.setSource(source.toString());
                
                String dagkey = source.getFileName().toString(); 

                dag.setKey(dagkey);
                
                dagmap.put(dagkey, dag);
                // A second graph is built from the flagged dag so that graphmap and dagmap
                // describe the same links.
                graphmap.put(dagkey, new DagJGraphT(dag));
            } catch(Exception e) {
                // One bad file adds an entry of its path and "ExceptionName - message", and the
                // loop goes on with the remaining files.
                exceptions.add(new AbstractMap.SimpleImmutableEntry<String, String>(
                        source.toString(),
                        e.getClass().getSimpleName() + " - " + e.getMessage()));
            }
        }
        
        // Reset before reading: a missing file leaves it false so later writes may create the
        // file, while a parse failure leaves it true.
        userDagTuplesUnread = false;
        try {
            // A missing or unreadable subscription file only prints a trace: dags still load, but
            // with no subscriptions. An unreadable one is kept as it is until a load reads it.
            readUserDagTuples(userDagTuplesPath);
        } catch(Exception e) {
            e.printStackTrace();
        }
        
        return exceptions;
    }

    public synchronized boolean subscribe(String dagkey, String username) throws IOException {
        Dag dag = dagmap.get(dagkey);
        // An unknown key fails before any map changes.
        if(dag == null) throw new IOException("["+dagkey+"] not found");
        
        Collection<String> existingDags = user2dags.get(username);
        Collection<String> existingUsers = dag2users.get(dagkey);
        
        // Reports false only when both sides already hold the pair; otherwise the pair is put on
        // both sides and the file rewritten.
        if(existingDags.contains(dagkey) && existingUsers.contains(username)) {
            return false;
        }
        
        user2dags.put(username, dagkey);
        dag2users.put(dagkey, username);
        
        // The maps are already changed when this runs; a failed write still reaches the caller as
        // an IOException.
        writeUserDagTuples(userDagTuplesPath);
        return true;
    }
    
    public synchronized boolean unsubscribe(String dagkey, String username) throws IOException {
        Dag dag = dagmap.get(dagkey);
        if(dag == null) throw new IOException("["+dagkey+"] not found");
        
        Collection<String> existingDags = user2dags.get(username);
        Collection<String> existingUsers = dag2users.get(dagkey);
        
        // A pair found on either side is removed from both, one occurrence each, and the file is
        // rewritten.
        if(existingDags.contains(dagkey) || existingUsers.contains(username)) {
            user2dags.remove(username, dagkey);
            dag2users.remove(dagkey, username);
            writeUserDagTuples(userDagTuplesPath);
            return true;
        }
        
        return false;
    }

    public synchronized Boolean isUserSubscribed(String dagkey, String username) {
        // Only dag2users is consulted; for an unknown dag Guava gives an empty collection, so the
        // answer is false.
        Collection<String> existingUsers = dag2users.get(dagkey);
        return existingUsers.contains(username);
    }

    /**
     * One subscription as stored in the file; the no-argument constructor lets Jackson build it
     * when reading.
     */
    private static class UserDagTuple {
        @JsonProperty
        String user;
        @JsonProperty
        String dag;
        
        private UserDagTuple() {}
        private UserDagTuple(String user, String dag) {
            this.user = user;
            this.dag = dag;
        }
    }
    
    private void writeUserDagTuples(final Path path) throws JsonProcessingException, IOException {
        // Refuses to replace a file that exists but failed to parse, since the maps hold none of
        // its pairs.
        if(userDagTuplesUnread) throw new IOException("["+path+"] could not be read at load, so it is not overwritten");
        List<UserDagTuple> userdags = new ArrayList<UserDagTuple>();
        // One tuple per multimap entry, so a pair put twice appears twice in the file.
        Collection<Map.Entry<String, String>> entries = user2dags.entries();
        for(Map.Entry<String, String> entry : entries) {
            userdags.add(new UserDagTuple(entry.getKey(), entry.getValue()));
        }
        final byte[] bytes = mapper.writeValueAsBytes(userdags);
        // The stream reports the JSON media type and the exact byte length, and each
        // getInputStream call starts a new stream at the first byte.
        DocumentHelper.write(path, new ECMHelper.Stream() {
            @Override
            public String getMimeType() {
                return MediaType.JSON_UTF_8.toString();
            }
            @Override
            public long getLength() {
                return bytes.length;
            }
            @Override
            public InputStream getInputStream() {
                return new ByteArrayInputStream(bytes);
            }
        });
    }
    
    private void readUserDagTuples(Path path) throws JsonProcessingException, IOException {
        InputStream inputStream = DocumentHelper.getInputStream(path);
        // Thrown before the flag is set, so a missing file never blocks later writes.
        if(inputStream == null) throw new FileNotFoundException(path.toString());
        
        // Set while parsing; if readValue throws, it stays true and writeUserDagTuples refuses to
        // overwrite the file.
        userDagTuplesUnread = true;
        List<UserDagTuple> userdags = mapper.readValue(
                inputStream,
                new TypeReference<List<UserDagTuple>>(){});
        userDagTuplesUnread = false;
        // Each tuple fills both multimaps so the two views stay mirrored.
        for(UserDagTuple tuple: userdags) {
            user2dags.put(tuple.user, tuple.dag);
            dag2users.put(tuple.dag, tuple.user);
        }
    }
    
    public static void dumpDag (Path path, Dag dag) throws IOException {
        serializer.write(path, dag);
    }
}
