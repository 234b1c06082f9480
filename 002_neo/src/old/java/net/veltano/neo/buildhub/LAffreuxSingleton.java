/*
 * Loads every stored build into an in-memory map keyed by UUID, and configures a Quartz scheduler
 * from the BuildHubConfig schedule. Both happen on the first getInstance call and again on each
 * later reload. Reads come from the map. getOrCreateBuild refreshes the map from BuildSerializer
 * storage, and writeBuild and clean act directly on that storage. Configuration must be scanned
 * before the first construction because reload reads the schedule from the config registry.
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
import java.util.UUID;

import net.veltano.neo.buildhub.config.BuildHubConfig;
import net.veltano.neo.buildhub.core.model.Build;
import net.veltano.neo.buildhub.core.model.ImmutableBuild;
import net.veltano.neo.buildhub.neo.document.BuildSerializer;
import net.veltano.neo.buildhub.scheduler.QuartzUtils;
import net.veltano.neo.geppaequo.cmis.ECMHelper;
import net.veltano.neo.geppaequo.config.ConfigRegistry;

import org.joda.time.DateTime;
import org.joda.time.DateTimeComparator;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LAffreuxSingleton implements BuildHub {
    private static Logger log = LoggerFactory.getLogger(LAffreuxSingleton.class);

    /**
     * Lazily created by getInstance and then shared by every caller.
     */
    private static LAffreuxSingleton instance = null;
    private final Map<UUID, Build> builds = Maps.newHashMap();
    private Scheduler scheduler;

    /**
     * The registry scan runs only while no instance exists, so later calls return the same object
     * without rescanning.
     */
    public static BuildHub getInstance() throws IOException {
        if (instance == null) {
            ConfigRegistry.scanConfigs();
            instance = new LAffreuxSingleton();
        }
        return instance;
    }

    private LAffreuxSingleton() throws IOException {
        reload();
    }

    @Override
    public void reload() throws IOException {
        // Clearing first drops builds that have been deleted from storage since the previous load.
        builds.clear();
        for(UUID buildId : BuildSerializer.getUuids()) {
            builds.put(buildId, BuildSerializer.read(buildId));
        }

        try {
            // The scheduler is fetched once. Each reload then clears and reconfigures that same
            // scheduler with the current schedule.
            if(scheduler == null) {
                scheduler = QuartzUtils.getScheduler();
            }
            QuartzUtils.clearConfigureAndStartExistingScheduler(
                scheduler,
                ConfigRegistry.getConfig(BuildHubConfig.class).getSchedule()
            );
        } 
        catch (SchedulerException | ParseException ignored) {
            // Build loading has already finished at this point, so a scheduler or schedule-parse
            // failure is only logged and reload still returns normally.
            log.warn("ignored exception: {}", ignored.getMessage());
        }
    }

    @Override
    public List<String> getBuildsIds() {
        Function<UUID,String> build2string = new Function<UUID,String>() {
            @Override public String apply(UUID buildId) {
                return buildId.toString();
            }
        };

        // The keys are copied first, so the returned view is unaffected by later map changes. Each
        // UUID is converted to a string when the view is read.
        return Lists.transform(Lists.newArrayList(builds.keySet()), build2string);
    }

    @Override
    public List<Build> getBuilds() {
        // The caller gets a fresh list copy, so adding to or removing from it leaves the map
        // untouched.
        return Lists.newArrayList(builds.values());
    }

    @Override
    public Build getBuild(UUID buildId) {
        return builds.get(buildId);
    }

    @Override
    public void writeBuild(Build build) throws IOException {
        // A null build is rejected here rather than being handed to the serializer.
        if(build == null) {
            throw new IllegalStateException("no build to write");
        }
        BuildSerializer.write(build);
    }

    @Override
    public ECMHelper.Stream getBuildEventsStream(UUID buildId) throws IOException {
        // Calling getOrCreateBuild first makes sure the build is in the map before its stream is
        // opened.
        getOrCreateBuild(buildId);
        return BuildSerializer.getStream(buildId);
    }

    @Override
    public Build getOrCreateBuild(UUID buildId) throws IOException {
        Build build = builds.get(buildId);
        // A cached ImmutableBuild is kept as is. Any other cached or missing build is re-read from
        // storage when storage has it, so the stored copy replaces a mutable in-memory one.
        if(!(build instanceof ImmutableBuild) && BuildSerializer.exists(buildId)) {
            build = BuildSerializer.read(buildId);
            builds.put(buildId, build);
        }
        // The new build goes only into the map and is not written to storage; writeBuild has to be
        // called to persist it.
        if(build == null) {
            build = new Build(buildId);
            builds.put(buildId, build);
        }
        return build;
    }

    // utils
    @Override
    public void clean(int days) throws IOException {
        // This works from storage rather than from the map, so the map keeps deleted builds until
        // the next reload.
        for (UUID buildId : BuildSerializer.getUuids()) {
            Build build = BuildSerializer.read(buildId);
            Date begin = build.getBegin();
            // A build with no begin date is deleted whatever its age.
            if (begin == null) {
                BuildSerializer.delete(build);
            } else {
                DateTimeComparator dateComparator = DateTimeComparator.getDateOnlyInstance();              // seulement les jours sans chercher l'heure
                DateTime daysAgo = new DateTime().minusDays(days);                            // now - days
                // Only dates are compared, not times. With days = 7 on the 10th, a build begun on
                // the 3rd compares equal and is kept, while one begun on the 2nd is deleted.
                if(dateComparator.compare(begin, daysAgo) < 0) {   // supprimer si begin.isBefore(now - days)
                    BuildSerializer.delete(build);
                }
            }
        }
    }
}
