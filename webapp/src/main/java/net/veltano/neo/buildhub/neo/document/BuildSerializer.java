/*
 * Maps builds, keyed by UUID, to JSON documents under the /hub root of a document store reached
 * through one shared DocumentHelper. write turns the event list into a JSON body held in memory
 * and stores it, then stores the build's properties with begin, end and status added under the
 * buildhub: prefix. read reverses this: it decodes those three keys, falling back to defaults, and
 * hides them from the returned property map. Every operation finds its document through id2path,
 * and the uuidFrom methods undo that naming.
 */
package net.veltano.neo.buildhub.neo.document;

import com.google.common.base.Function;
import com.google.common.base.Predicate;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.Maps;
import com.google.common.io.Files;
import com.google.common.net.MediaType;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.veltano.neo.buildhub.core.model.Build;
import net.veltano.neo.buildhub.core.model.ImmutableBuild;
import net.veltano.neo.buildhub.core.model.json.EventListSerializer;
import net.veltano.neo.geppaequo.document.DocumentHelper;
import net.veltano.neo.geppaequo.document.impl.DocumentHelperFactory;
import net.veltano.neo.serioulizer.Serioulizer;

public final class BuildSerializer {

    //
    // Binding with other serializers
    //

    private static EventListSerializer eventListSerializer = new EventListSerializer();

    private static final DocumentHelper documents = DocumentHelperFactory.DOCUMENTHELPERFACTORY.getDocumentHelper();

    //
    // Helpers
    //

    public static Set<UUID> getUuids() throws IOException {

        List<String> uuids;

        try {
            uuids = documents.getDocumentPaths(ROOT_AS_A_PATH);
        }
        catch(Exception e) {
            // A failed listing of the root gives an empty set instead of an exception.
            return Collections.emptySet();
        }

        Function<String, UUID> string2buildId = new Function<String, UUID>() {
            @Override
            public UUID apply(String s) {
                try {
                    // A name that is not a UUID, such as "/hub/notes.txt", gives "notes" and
                    // throws IllegalArgumentException. It is mapped to null here and dropped by
                    // the filter below.
                    return uuidFromString(s);
                }
                catch(IllegalArgumentException e) {
                    return null;
                }
            }
        };

        Predicate<UUID> removeNull = new Predicate<UUID>() {
            @Override
            public boolean apply(UUID buildId) {
                return buildId != null;
            }
        };

        return FluentIterable.from(uuids).transform(string2buildId).filter(removeNull).toSet();
    }

    public static Boolean exists(UUID buildId) {
        Path path = id2path(buildId);
        try {
            List<String> documentPaths = documents.getDocumentPaths(path);
            // A build counts as present when the listing at its path has at least one entry; an
            // IOException counts as absent.
            return (documentPaths.size() > 0);
        } catch (IOException e) {}
        return false;
    }

    //
    // CRUD
    //

    public static Build read(UUID buildId) throws IOException {
        Path path = id2path(buildId);
        Map<String, String> properties = documents.readProperties(path);
        // Defaults are the current time and status info. They are kept when a property is missing,
        // because parseLong and valueOf throw on null and the exception is swallowed, and also
        // when a value cannot be parsed.
        Date         begin       = new Date();
        Date         end         = new Date();
        Build.Status status      = Build.Status.info;

        try {
            begin.setTime    ( Long.parseLong(properties.get( "buildhub:begin" ) ));
        } catch (Exception e) {}
        try {
            end.setTime      ( Long.parseLong(properties.get( "buildhub:end" ) ));
        } catch (Exception e) {}
        try {
            status           = Build.Status.valueOf(properties.get( "buildhub:status" ));
        } catch (Exception e) {}

        // Guava returns a live filtered view of properties, not a copy, so the internal buildhub:
        // keys never reach the caller.
        Map<String, String> filtered = Maps.filterEntries(properties, new Predicate<Map.Entry<String, String>>() {
			@Override
			public boolean apply(Map.Entry<String, String> input) {
				return !input.getKey().startsWith("buildhub:");
			}
		});

        // The result is an ImmutableBuild, which write rejects, so a build that was read cannot be
        // written back directly.
        return new ImmutableBuild(buildId, filtered, begin, end, status);
    }

    public static void delete(Build build) throws IOException {
        delete(build.getId());
    }

    public static void delete(UUID buildId) throws IOException {
        documents.delete(id2path(buildId));
    }

    public static void write(Build build) throws IOException {

        if (build instanceof ImmutableBuild) {
            throw new IllegalStateException("cannot write immutable build");
        }

        Path path = id2path(build.getId());

        //
        //  Rely on eventlistserializer to persist the event list
        //

        final ByteArrayOutputStream   outputStream    = new ByteArrayOutputStream();

        // The whole event list is buffered first, so the stream below can report an exact length.
        eventListSerializer.write(outputStream, build.getEventList());

        byte[] bytes = outputStream.toByteArray();
                                         Serioulizer.Stream stream = (new Serioulizer.Stream() {
            @Override public String      getMimeType()          { return MediaType.JSON_UTF_8.toString(); }
            @Override public long        getLength()            { return bytes.length; }
            // Each call builds a fresh stream over the same bytes, so the body can be read more
            // than once.
            @Override public InputStream getInputStream()       { return new ByteArrayInputStream( bytes ); }
            @Override public void        close()                { }
        });

        //
        // write buffer to cmis
        //

        documents.write(path, stream);

        //
        // adding, replacing or removing some attributes
        //

        build.addProperty("buildhub:begin", Long.toString(build.getBegin().getTime()));
        // Begin and end are stored as epoch milliseconds in decimal text, which is the form read
        // parses back with Long.parseLong.
        build.addProperty("buildhub:end", Long.toString(build.getEnd().getTime()));
        // Stored as the enum's toString, which read turns back with Build.Status.valueOf.
        build.addProperty("buildhub:status", build.getStatus().toString());

        // update cmis properties from buffered map
        documents.updateProperties(path, build.getPropertyMap());

        //
        //  Cleansing
        //

        build.tellEverybodyThatIHaveBeenWritten();
    }

    public static Serioulizer.Stream getStream(UUID buildId) throws IOException {
        Path path = id2path(buildId);
        return documents.getStream(path);
    }

    //
    // implementation
    //

    public static final String ROOT_AS_A_STRING = "/hub";
    public static final Path   ROOT_AS_A_PATH   = Paths.get(ROOT_AS_A_STRING);
    public static final String EXTENSION        = ".json";

    static Path id2path(UUID buildId) {
        // A build with UUID 123e4567-e89b-12d3-a456-426614174000 maps to
        // /hub/123e4567-e89b-12d3-a456-426614174000.json.
        return Paths.get(ROOT_AS_A_STRING, buildId.toString() + EXTENSION);
    }

    // extract a build ID  from a flat path
    public static UUID uuidFromString(String pathAsString) {
        // Guava keeps only the last path segment and drops everything from its last dot, so
        // "/hub/<uuid>.json" gives "<uuid>". Any other remainder makes UUID.fromString throw
        // IllegalArgumentException.
        String tentative = Files.getNameWithoutExtension(pathAsString);
        return UUID.fromString(tentative);
    }

    // extract a build ID from a file
    public static UUID uuidFromFile(File file) {
        String tentative = Files.getNameWithoutExtension(file.getAbsolutePath());
        return UUID.fromString(tentative);
    }

    // extract a build ID from a path
    public static UUID uuidFromPath(Path path) {
        String tentative = Files.getNameWithoutExtension(path.toString());
        return UUID.fromString(tentative);
    }
}
