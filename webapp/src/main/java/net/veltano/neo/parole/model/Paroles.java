/*
 * Keeps an in-memory registry of Parole records keyed by track id, shared through one lazily
 * created instance. open replaces the registry with the records ParolesSerializer reads from
 * paroles.json, and save writes every current record back to that file. Callers add or change
 * records between these calls and then save.
 */
package net.veltano.neo.parole.model;

import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Paroles {
    
    private static ParolesSerializer serializer = new ParolesSerializer();
    private final Map<String, Parole> paroles = new HashMap<String, Parole>();
    
    private static Paroles instance = null;
    
    public static Paroles getInstance() {
        if (instance==null) {
            instance = new Paroles();
        }
        return instance;
    }
    
    private Paroles() {
        
    }

    public Collection<Parole> getParoles() {
        return paroles.values();
    }

    public Set<String> getParoleIds() {
        return paroles.keySet();
    }

    public Parole getParole(String trackId) {
        return paroles.get(trackId);
    }

    public void addParole(Parole parole) {
        // A record whose track id is already present replaces the earlier one.
        paroles.put(parole.getTrackId(), parole);
    }
    
    /**
     * Relative path, resolved against the process's working directory.
     */
    static final Path path = Paths.get("paroles.json");

    public void open() throws IOException {
        // The file is read before the map is cleared, so a failed read leaves the current records
        // in place.
        List<Parole> tmp = serializer.read(path);
        paroles.clear();
        for (Parole parole:tmp) {
            paroles.put(parole.getTrackId(), parole);
        }
    }

    public void save() throws IOException {
        // Copying the map's live values view gives the serializer a fixed snapshot.
        serializer.write(path, new ArrayList<Parole>(getParoles()));
    }
    
}
