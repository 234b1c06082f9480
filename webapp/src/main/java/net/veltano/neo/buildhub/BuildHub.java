package net.veltano.neo.buildhub;

import java.io.IOException;
import java.util.List;
import java.util.UUID;

import net.veltano.neo.buildhub.core.model.Build;
import net.veltano.neo.serioulizer.Serioulizer;

/**
 * The single implementation in this package keeps builds in memory, keyed by UUID. The get methods
 * read only that memory, so they show the state of the last reload plus any builds added since.
 * The clean methods act on stored build files and return how many they deleted.
 */
public interface BuildHub {

    /** 
     * loads the stored builds
     * Need to call this method before returning the new version via getBuild... 
     * e.g: BuildHub hub = LAffreuxSingleton.getInstance();
     *         hub.reload();
     *         return hub.getBuilds();
     */
    public void reload() throws IOException;
    
    /**
     *
     * @return a list of build ids
     */
    public List<String> getBuildsIds();
    
    /**
     *
     * @return the list of all builds
     */
    public List<Build> getBuilds();
    
    /**
     * @param uuid a build uuid
     * @return the build associated to uuid
     */
    public Build getBuild(UUID uuid);

	/** 
     * write down the build
     * @throws IOException
     */
    public void writeBuild(Build build) throws IOException;

    /**
     * 
     * @param buildId
     * @return document Stream
     */
    public Serioulizer.Stream getBuildEventsStream(UUID buildId);

    /**
     * Get an existing build or create it if it does not exists.
     * 
     * @param uuid
     * @return
     * @throws IOException
     */
    public Build getOrCreateBuild(UUID uuid) throws IOException; 
    
    /**
     * Cleaning utility, will delete build files older than {days} days
     * @param days
     * @return number of deleted build files
     * @throws IOException
     */
    public int clean(int days) throws IOException;

    /**
     * Cleaning utility, will delete all the build files
     * @return number of deleted build files
     * @throws IOException
     */
    public int deleteBuilds() throws IOException;

}
