/*
 * Keeps an in-memory map of builds keyed by UUID, loaded from BuildSerializer storage, and serves
 * the BuildHub operations from that map. The lazily created single instance fills the map and
 * configures the Quartz scheduler through reload(). getOrCreateBuild refreshes or creates map
 * entries on demand. writeBuild and clean act on storage only, so the map catches up on the next
 * reload() or getOrCreateBuild call.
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

    private static LAffreuxSingleton instance = null;

    /**
     * Cache of builds by id, filled by reload() and getOrCreateBuild.
     */
    private final Map<UUID,Build> builds = Maps.newHashMap();

    /**
     * Obtained on the first reload() and reused by later reloads.
     */
    private Scheduler scheduler;

    /**
     * Configs are scanned before the constructor runs because reload() reads the schedule through
     * ConfigRegistry; later calls return the same instance without rescanning.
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

        // 1. reload all builds
        builds.clear();
        for(UUID buildId: BuildSerializer.getUuids()) {
            builds.put(buildId, BuildSerializer.read(buildId));
        }

        // 2. start scheduler
        try {
            if (this.scheduler == null)
                this.scheduler = QuartzUtils.getScheduler();

            // Scheduler or schedule-parsing failures are only logged, so reload() still returns
            // with the builds loaded.
            QuartzUtils.clearConfigureAndStartExistingScheduler(scheduler, ConfigRegistry.getConfig(BuildHubConfig.class).getSchedule());
        } catch (SchedulerException | ParseException ignored) {
            log.warn("ignored exception: {}", ignored.getMessage());
        }
    }

    @Override
    public List<String> getBuildsIds() {
        Function<UUID, String> build2string = new Function<UUID, String>() {
            @Override
            public String apply(UUID buildId) {
                return buildId.toString();
            }
        };

        // Lists.transform gives a view, so each UUID is turned into a string when the element is
        // read, over a copy of the keys taken at call time.
        return Lists.transform(Lists.newArrayList(builds.keySet()), build2string);
    }

    @Override
    public List<Build> getBuilds() {
        return Lists.newArrayList(builds.values());
    }

    @Override
    public Build getBuild(UUID buildId) {
        return builds.get(buildId);
    }

    @Override
    public void writeBuild(Build build) throws IOException {
        if (build == null)
            throw new IllegalStateException("no build to write");
        // Only storage is written; the cached entry stays as it was until reload() or
        // getOrCreateBuild re-reads it.
        BuildSerializer.write(build);
    }

    @Override
    public ECMHelper.Stream getBuildEventsStream(UUID buildId)  throws IOException {
        // Makes sure the build is in the cache before its stream is opened.
        getOrCreateBuild(buildId);
        return BuildSerializer.getStream(buildId);
    }

    @Override
    public Build getOrCreateBuild(UUID buildId) throws IOException {
        Build build = builds.get(buildId);
        // A cached ImmutableBuild is kept as is, and an id missing from storage keeps whatever is
        // cached, possibly null; otherwise the stored version replaces the cached one.
        if (build instanceof ImmutableBuild || ! BuildSerializer.exists(buildId)) {
            // do nothing
        } else {
            build = BuildSerializer.read(buildId);
            builds.put(buildId, build);
        }

        // An id that is neither cached nor stored gets a new Build, added to the cache but not
        // persisted.
        if (build == null) {
            build = new Build(buildId);
            builds.put(buildId, build);
        }

        return build;
    }

    @Override
    public void clean(final int days) throws IOException {
        // Walks storage rather than the cache, so deleted builds remain cached until reload().
        for (UUID buildId : BuildSerializer.getUuids()) {
            Build build = BuildSerializer.read(buildId);

            Date begin = build.getBegin();
            // Builds with no begin date are always removed.
            if (begin == null) {
                BuildSerializer.delete(build);
                log.info("build {} deleted", build.getId());
            } else {
                DateTimeComparator dateComparator = DateTimeComparator.getDateOnlyInstance();
                DateTime dXJ = new DateTime().minusDays(days);
                // Compares dates only: with days = 7, a build begun 8 days ago is deleted, while
                // one begun on the same calendar day as now minus 7 compares as 0 and is kept.
                if (dateComparator.compare(begin, dXJ) < 0 ) {
                    BuildSerializer.delete(build);
                    log.info("build {} deleted", build.getId());
                }
            }
        }
    }

}
