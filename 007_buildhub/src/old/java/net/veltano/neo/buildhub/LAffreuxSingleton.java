/*
 * Keeps one shared in-memory map of builds keyed by UUID, filled from BuildSerializer storage and
 * handed out through the BuildHub methods. The first getInstance call builds the object, and its
 * constructor runs reload, so the map starts as a copy of everything stored. Reads are served from
 * the map, while getOrCreateBuild can refresh or add entries. writeBuild and clean act on storage
 * directly and leave the map as it is.
 */
package net.veltano.neo.buildhub;

import com.google.common.base.Function;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.io.IOException;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.veltano.neo.buildhub.core.model.Build;
import net.veltano.neo.buildhub.core.model.ImmutableBuild;
import net.veltano.neo.buildhub.neo.document.BuildSerializer;
import net.veltano.neo.geppaequo.cmis.ECMHelper;

import org.joda.time.DateTime;
import org.joda.time.DateTimeComparator;
import org.quartz.Scheduler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LAffreuxSingleton implements BuildHub {

    private static Logger                log = LoggerFactory.getLogger(LAffreuxSingleton.class);

    /**
     * Created lazily on the first getInstance call and reused after that.
     */
    private static LAffreuxSingleton instance = null;

    /**
     * Holds the builds loaded by reload, plus any that getOrCreateBuild adds or refreshes.
     */
    private final Map<UUID, Build>      builds = Maps.newHashMap();

    private Scheduler                   scheduler;

    /**
     * Singleton accessor
     * @throws IOException
     */
    public static BuildHub getInstance() throws IOException {
        if (instance == null) {
            instance = new LAffreuxSingleton();
        }
        return instance;
    }

    /**
     * The constructor loads all known builds from the serializer
     *
     * @throws IOException
     */
    private LAffreuxSingleton() throws IOException {
        reload();
    }

    @Override
    public void reload() throws IOException {
        // Clearing first means builds removed from storage since the last load also leave the map.
        builds.clear();
        for (UUID buildId : BuildSerializer.getUuids()) {
            builds.put(buildId, BuildSerializer.read(buildId));
        }
    }

    /**
     * Return the ids of the loaded builds
     */
    @Override
    public List<String> getBuildsIds() {
        Function<UUID, String> build2string = new Function<UUID, String>() {
            @Override
            public String apply(final UUID buildId) {
                return buildId.toString();
            }
        };
        // The copied key list is taken when this method is called, and transform converts each
        // UUID to a string lazily as the element is read.
        return Lists.transform(Lists.newArrayList(builds.keySet()), build2string);
    }

    /**
     * Get a list of builds
     */
    @Override
    public List<Build> getBuilds() {
        return Lists.newArrayList(builds.values());
    }

    @Override
    public Build getBuild(UUID buildId) {
        return builds.get(buildId);
    }

    /**
     * Save the given build
     *
     * @throws IOException
     */
    @Override
    public void writeBuild(Build build) throws IOException {
        if (build == null) {
            throw new IllegalStateException("no build to write");
        }
        // Only storage is written here; the map keeps whatever object it already holds for this
        // id.
        BuildSerializer.write(build);
    }

    /**
     * Return Build Event content
     *
     * @throws IOException
     */
    @Override
    public ECMHelper.Stream getBuildEventsStream(UUID buildId) throws IOException {
        // Loads the build into the map, or creates it there, before its stored stream is opened.
        getOrCreateBuild(buildId);
        return BuildSerializer.getStream(buildId);
    }

    @Override
    public Build getOrCreateBuild(UUID buildId) throws IOException {
        Build build = builds.get(buildId);
        // Only an ImmutableBuild found in the map is kept as is; any other build is read again
        // from storage if a stored copy exists.
        if (!(build instanceof ImmutableBuild)) {
            if (BuildSerializer.exists(buildId)) {
                build = BuildSerializer.read(buildId);
                builds.put(buildId, build);
            }
        }
        // When no build is cached or stored, a new one is cached but not written until writeBuild
        // is called.
        if (build == null) {
            build = new Build(buildId);
            builds.put(buildId, build);
        }
        return build;
    }

    @Override
    public void clean(int days) throws IOException {
        for (UUID buildId : BuildSerializer.getUuids()) {
            Build build = BuildSerializer.read(buildId);

            Date begin = build.getBegin();
            // A stored build with no begin date is always deleted.
            if (begin == null) {
                BuildSerializer.delete(build);
                log.info("build {} deleted", build.getId());
            } else {
                DateTimeComparator dateComparator = DateTimeComparator.getDateOnlyInstance();
                DateTime daysAgo = new DateTime().minusDays(days);

                // This compares dates only, ignoring the time of day. For example, with days = 7
                // on the 10th, a build begun on the 2nd is deleted and one begun on the 3rd is
                // kept.
                if (dateComparator.compare(begin , daysAgo) < 0) {
                    BuildSerializer.delete(build);
                    log.info("build {} deleted", build.getId());
                }
            }
        }
    }

}
