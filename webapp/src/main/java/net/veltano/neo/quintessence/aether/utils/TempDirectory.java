package net.veltano.neo.quintessence.aether.utils;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.commons.io.FileUtils;

/**
 * A new directory under java.io.tmpdir, named after the prefix; delete() removes it with its content.
 */
public class TempDirectory {

    private final Path path;

    public TempDirectory(String prefix) throws IOException {
        path = Files.createTempDirectory(prefix);
    }

    public void delete() throws IOException {
        FileUtils.deleteDirectory(path.toFile());
    }

    @Override
    public String toString() {
        return path.toString();
    }
}
