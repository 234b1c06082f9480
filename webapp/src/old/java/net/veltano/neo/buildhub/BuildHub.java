/*
 * Contract for build access: listing ids and builds, fetching or creating one by UUID, writing it,
 * opening its event stream, reloading state, and deleting builds older than a given number of
 * days.
 */
package net.veltano.neo.buildhub;

import java.io.IOException;
import java.util.List;
import java.util.UUID;

import net.veltano.neo.buildhub.core.model.Build;
import net.veltano.neo.geppaequo.cmis.ECMHelper;

public interface BuildHub {

    void reload() throws IOException;
    List<String> getBuildsIds();
    List<Build> getBuilds();
    Build getBuild(UUID buildId);
    Build getOrCreateBuild(UUID buildId) throws IOException;
    void writeBuild(Build build) throws IOException;
    ECMHelper.Stream getBuildEventsStream(UUID buildId) throws IOException;

    // utils
    void clean(int days) throws IOException;
}
