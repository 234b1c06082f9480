/*
 * Keeps the builds in a concurrent map keyed by UUID and returns one shared hub, created lazily by
 * getInstance. The constructor and every reload refill that map from BuildSerializer and then
 * configure and start the Quartz scheduler. getOrCreateBuild fills the map lazily, preferring the
 * stored copy of any build that is not an ImmutableBuild. writeBuild, clean and deleteBuilds act
 * on stored builds through BuildSerializer and leave the map as it is.
 */
package net.veltano.neo.buildhub;

import com.google.common.base.Function;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.io.IOException;
import java.text.ParseException;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.veltano.neo.buildhub.config.BuildHubConfig;
import net.veltano.neo.buildhub.core.model.Build;
import net.veltano.neo.buildhub.core.model.ImmutableBuild;
import net.veltano.neo.buildhub.neo.document.BuildSerializer;
import net.veltano.neo.buildhub.scheduler.QuartzUtils;
import net.veltano.neo.geppaequo.config.ConfigRegistry;
import net.veltano.neo.serioulizer.Serioulizer;

import org.joda.time.DateTime;
import org.joda.time.DateTimeComparator;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * One hub per class loader. Its builds are loaded from BuildSerializer when it is created and
 * again on every reload, which also (re)starts the Quartz scheduler of the Cleaner job.
 */
public class LAffreuxSingleton implements BuildHub {

    private static Logger log = LoggerFactory.getLogger(LAffreuxSingleton.class);

    /**
     * Null until the first getInstance call builds the hub.
     */
    private static LAffreuxSingleton instance = null;

    /******************************************************************************
     * builds *
     ******************************************************************************/

    private final Map<UUID,Build> builds = Maps.newConcurrentMap();

    /******************************************************************************
     * lifecycle *
     ******************************************************************************/

    public static synchronized BuildHub getInstance() throws IOException {
        // getInstance is synchronized on the class, so two first callers cannot build two hubs; if
        // the constructor throws, instance stays null and the next call tries again.
        if (instance == null) {
            instance = new LAffreuxSingleton();
        }
        return instance;
    }

    /**
     * The constructor does a full reload, so the first getInstance reads every stored build and
     * starts the scheduler.
     */
    private LAffreuxSingleton() throws IOException {
        reload();
	}

    @Override
    public void reload() throws IOException {
        // Clearing first makes ids no longer in storage drop out of the map.
        builds.clear();
        // An IOException from any read ends the loop early, leaving the map partly filled and the
        // scheduler step skipped.
        for (UUID buildId : BuildSerializer.getUuids()) {
        	builds.put(buildId, BuildSerializer.read(buildId));
        }
        try {
            // The scheduler is fetched once; later reloads clear, reconfigure and restart it with
            // the current schedule. Failures only log a warning: the builds stay loaded.
            if (scheduler == null) {
                scheduler = QuartzUtils.getScheduler();
            }
            QuartzUtils.clearConfigureAndStartExistingScheduler(scheduler,
                ConfigRegistry.CONFIG_REGISTRY.getConfig(BuildHubConfig.class).getSchedule());
        } catch (SchedulerException | ParseException ignored) {
            log.warn("ignored exception: {}", ignored.getMessage());
        }
    }
    
    /******************************************************************************
     * scheduler *
     ******************************************************************************/

    private Scheduler scheduler;

    /******************************************************************************
     * pull & push methods *
     ******************************************************************************/
    public List<String> getBuildsIds() {
        // Guava Function that turns each build UUID into its string form.
        Function<UUID, String> build2string = new Function<UUID, String>() {
            @Override
            public String apply(UUID buildId) {
                return buildId.toString();
            }
        };
        // The key set is copied now, but Lists.transform returns a lazy view that calls
        // build2string again on every get; order follows the map's iteration, not any sort.
        return Lists.transform(Lists.newArrayList(builds.keySet()), build2string);
    }

    public List<Build> getBuilds() {
        // Returns a copy, so callers can change the list without touching the hub's map.
        return Lists.newArrayList(builds.values());
    }

    public Build getBuild(UUID buildId) {
        // Looks only in the map; an id that is stored but not loaded gives null, unlike
        // getOrCreateBuild.
        return builds.get(buildId);
    }

    public void writeBuild(Build build) throws IOException {
    	if (build == null ) {
    		throw new IllegalStateException("no build to write");
    	}
    	// Only storage is written; the map entry for this id is left as it is.
    	BuildSerializer.write(build);
    }

    public Serioulizer.Stream getBuildEventsStream(UUID buildId) {
        try {
            // Makes sure the build exists first, creating an empty one if nothing is stored; an
            // IOException from either step is logged at debug and null is returned.
            getOrCreateBuild(buildId);
            return BuildSerializer.getStream(buildId);

        }
        catch (IOException e) {
            log.debug("getBuildEventsStream({}) ignored exception {}",buildId, e.getMessage());
            return null;
        }
    }

    public synchronized Build getOrCreateBuild(UUID buildId) throws IOException {
        Build ret = builds.get(buildId);
        // Anything other than an ImmutableBuild, null included, is re-read from storage when a
        // stored copy exists, replacing the map entry; an ImmutableBuild already in the map is
        // returned as is.
        if (!(ret instanceof ImmutableBuild)) {
        	if (BuildSerializer.exists(buildId)) {
                ret = BuildSerializer.read(buildId);
                builds.put(buildId, ret);
        	}
        } 
        // No map entry and nothing stored: a new Build goes into the map only and is not written.
        if (ret == null) {
            ret = new Build(buildId);
            builds.put(buildId, ret);
        }
        return ret;
    }

    /******************************************************************************
     * utility methods *
     ******************************************************************************/

    public int clean(int days) throws IOException {
        int deleted = 0;
        // Works from storage, not from the map, reading each build to get its begin date.
        for (UUID buildId : BuildSerializer.getUuids()) {
        	Build build = BuildSerializer.read(buildId);
            Date begin = build.getBegin();
            // A build with no begin date is deleted whatever the days value.
            if (begin == null) {
                BuildSerializer.delete(build);
                deleted++;
                log.info("[{}] build {} deleted", deleted, build.getId());
            } else {
                // The date-only comparator ignores time of day: with days=7 run on the 10th,
                // daysAgo is the 3rd, so a build begun on the 3rd at any hour compares 0 and is
                // kept, while one from the 2nd compares below 0 and is deleted.
                DateTimeComparator dateComparator = DateTimeComparator.getDateOnlyInstance();
                DateTime daysAgo = new DateTime().minusDays(days);
                if (dateComparator.compare(begin, daysAgo) < 0) {
                    BuildSerializer.delete(build);
                    deleted++;
                    log.info("[{}] build {} deleted", deleted, build.getId());
                }
            }
        }
        // Counts only deleted builds; the map still holds them until the next reload.
        return deleted;
    }

    public int deleteBuilds() throws IOException {
        int deleted = 0;
        // Deletes by id without reading each build, so the count equals the number of stored ids.
        Set<UUID> buildIds = BuildSerializer.getUuids();
        for (UUID buildId : buildIds) {
        	BuildSerializer.delete(buildId);
            deleted++;
            log.info("[{}] build {} deleted", deleted, buildId);
        }
        return deleted;
    }
}
