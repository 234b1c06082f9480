/*
 * Resolves Maven artifacts through Aether into a temporary local repository. newRepositorySystem
 * wires a repository system from a service locator, and its result is passed to
 * newRepositorySystemSession and newRepositories. The session stores downloads in the instance's
 * temp directory and reports progress through console listeners. Remote repositories come from
 * configured strings, with the configured proxy where one is set. close deletes the temp
 * directory, so sessions from this instance should not be used afterwards.
 */
package net.veltano.neo.quintessence.aether;

import java.io.Closeable;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import net.veltano.neo.geppaequo.config.ConfigRegistry;
import net.veltano.neo.quintessence.aether.utils.ConsoleRepositoryListener;
import net.veltano.neo.quintessence.aether.utils.ConsoleTransferListener;
import net.veltano.neo.quintessence.aether.utils.TempDirectory;
import net.veltano.neo.quintessence.config.QuintessenceConfig;

import org.apache.maven.repository.internal.MavenRepositorySystemUtils;
import org.eclipse.aether.DefaultRepositorySystemSession;
import org.eclipse.aether.RepositorySystem;
import org.eclipse.aether.RepositorySystemSession;
import org.eclipse.aether.connector.basic.BasicRepositoryConnectorFactory;
import org.eclipse.aether.impl.DefaultServiceLocator;
import org.eclipse.aether.repository.LocalRepository;
import org.eclipse.aether.repository.Proxy;
import org.eclipse.aether.repository.RemoteRepository;
import org.eclipse.aether.repository.RepositoryPolicy;
import org.eclipse.aether.spi.connector.RepositoryConnectorFactory;
import org.eclipse.aether.spi.connector.transport.TransporterFactory;
import org.eclipse.aether.transport.file.FileTransporterFactory;
import org.eclipse.aether.transport.http.HttpTransporterFactory;

public class Booter implements Closeable {
    
    /**
     * Every session created by this instance shares this directory as its local repository.
     */
    private final TempDirectory tempDirectory;

    public Booter() throws IOException {
        tempDirectory = new TempDirectory("local-repo");
    }

    public RepositorySystem newRepositorySystem() {
        /*
         * Aether's components implement org.eclipse.aether.spi.locator.Service to ease manual wiring and using the
         * prepopulated DefaultServiceLocator, we only need to register the repository connector and transporter
         * factories.
         */
        DefaultServiceLocator locator = MavenRepositorySystemUtils.newServiceLocator();
        // Without the basic connector and the file and HTTP transporters, the system could not
        // fetch from file or HTTP repository URLs.
        locator.addService(RepositoryConnectorFactory.class, BasicRepositoryConnectorFactory.class);
        locator.addService(TransporterFactory.class, FileTransporterFactory.class);
        locator.addService(TransporterFactory.class, HttpTransporterFactory.class);

        // Component creation failures are only printed here, not rethrown.
        locator.setErrorHandler(new DefaultServiceLocator.ErrorHandler() {
            @Override
            public void serviceCreationFailed(Class<?> type, Class<?> impl, Throwable exception) {
                exception.printStackTrace();
            }
        });

        return locator.getService(RepositorySystem.class);
    }

    public DefaultRepositorySystemSession newRepositorySystemSession(RepositorySystem system) throws IOException {
        DefaultRepositorySystemSession session = MavenRepositorySystemUtils.newSession();

        // The temp directory's string form becomes the local repository path.
        LocalRepository localRepo = new LocalRepository(tempDirectory.toString());
        session.setLocalRepositoryManager(system.newLocalRepositoryManager(session, localRepo));

        session.setTransferListener(new ConsoleTransferListener());
        session.setRepositoryListener(new ConsoleRepositoryListener());

        // no graph transformer, so dependency trees stay dirty
        session.setDependencyGraphTransformer(null);

        return session;
    }

    public List<RemoteRepository> newRepositories(RepositorySystem system, RepositorySystemSession session) {
    	List<RemoteRepository> ret = new ArrayList<RemoteRepository>();

    	QuintessenceConfig cfg = ConfigRegistry.CONFIG_REGISTRY.getConfig(QuintessenceConfig.class);
    	
    	Proxy proxy = null;
    	// A null or empty host means no proxy, so every repository connects directly.
    	if (cfg.getProxyHost()!= null && !cfg.getProxyHost().isEmpty()) {
    		proxy = new Proxy(null, cfg.getProxyHost(), cfg.getProxyPort());
    	}
    	
    	// Each entry must have the form id::type::url.
    	List<String> repositories = ConfigRegistry.CONFIG_REGISTRY.getConfig(QuintessenceConfig.class).getRepositories();
    	for (String repository : repositories) {
    		System.out.println(repository);
    		// For example, "central::default::URL" splits into three items. An entry with any
    		// other count, such as "a::b", is skipped without notice.
    		String[] items = repository.split("::");
    		if (items.length == 3) {
    		    // The policy is enabled, checks for updates on every request and only warns on
    		    // checksum mismatches.
    		    RemoteRepository.Builder builder = new RemoteRepository.Builder(items[0], items[1], items[2]).setPolicy(new RepositoryPolicy(true, "always", "warn"));
                // URLs containing "localhost" skip the proxy even when one is configured.
                if (proxy != null && items[2].indexOf("localhost") == -1) {
                    ret.add(builder.setProxy(proxy).build());
                } else {
                    ret.add(builder.build());
                }
    		}
    	}
    	
    	
        // The list is empty when no configured entry splits into three items.
        return ret;
    }
    

    @Override
    public void close() throws IOException {
        // Removes the shared local repository, including everything downloaded into it.
        tempDirectory.delete();
    }
    
}
