/*
 * Reads a module's git.properties from the classpath once, in the constructor, and serves four of
 * its keys through JMX-managed getters. A missing resource fails construction with an IOException,
 * and a key absent from the file makes its getter return null.
 */
package net.veltano.neo.geppaequo.git;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.weakref.jmx.Managed;

/**
 * The git state a module was built from, read from the
 * "/META-INF/resources/wizardry/.&lt;module&gt;/git.properties" resource.
 */
public class GitRepositoryState {

    private final Properties properties = new Properties();

    public GitRepositoryState(String module) throws IOException {
        // For module "core" the lookup is /META-INF/resources/wizardry/.core/git.properties; the
        // leading slash makes the name absolute from the classpath root.
        String resource = "/META-INF/resources/wizardry/." + module + "/git.properties";
        try (InputStream is = GitRepositoryState.class.getResourceAsStream(resource)) {
            if (is == null) {
                throw new IOException("'" + resource + "' not found on the classpath.");
            }
            properties.load(is);
        }
    }

    @Managed
    public String getBranch() {
        return properties.getProperty("git.branch");
    }

    @Managed
    public String getCommitId() {
        return properties.getProperty("git.commit.id");
    }

    @Managed
    public String getCommitTime() {
        return properties.getProperty("git.commit.time");
    }

    @Managed
    public String getBuildTime() {
        return properties.getProperty("git.build.time");
    }
}
