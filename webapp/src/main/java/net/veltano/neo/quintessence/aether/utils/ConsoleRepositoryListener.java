/*
 * Repository events are printed to standard output while artifacts resolve; Booter attaches this
 * listener to each session it creates. Only the four events below are reported, and all other
 * events fall to the empty defaults of AbstractRepositoryListener.
 */
package net.veltano.neo.quintessence.aether.utils;

import org.eclipse.aether.AbstractRepositoryListener;
import org.eclipse.aether.RepositoryEvent;

/**
 * Prints the repository events of a resolution to the console.
 */
public class ConsoleRepositoryListener extends AbstractRepositoryListener {

    @Override
    public void metadataResolved(RepositoryEvent event) {
        System.out.println("Resolved metadata " + event.getMetadata() + " from " + event.getRepository());
    }

    @Override
    public void metadataInvalid(RepositoryEvent event) {
        // The failure appears only as the exception's toString; no stack trace is printed.
        System.out.println("Invalid metadata " + event.getMetadata() + ": " + event.getException());
    }

    @Override
    public void artifactResolved(RepositoryEvent event) {
        System.out.println("Resolved artifact " + event.getArtifact() + " from " + event.getRepository());
    }

    @Override
    public void artifactDescriptorMissing(RepositoryEvent event) {
        System.out.println("Missing artifact descriptor for " + event.getArtifact());
    }
}
